/*
 * Empty final class with no fields or methods.
 */
package com.raldetra.print.model;

public final class ActivityPerkConfig$$ExternalSyntheticBackportWithForwarding0 {
}
