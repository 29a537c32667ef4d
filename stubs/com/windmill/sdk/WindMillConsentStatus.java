// Stand-in for the WindMill ad SDK: user consent status.
package com.windmill.sdk;

public enum WindMillConsentStatus {
    ACCEPT
}
