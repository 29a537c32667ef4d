/*
 * Cannot be instantiated: its only constructor is private and it adds no members.
 */
package com.raldetra.print.ads;

public final class PageAdLoadHelper extends AdLoadHelper {

    private PageAdLoadHelper() {
    }
}
