// Stand-in for the WindMill ad SDK: age-restriction status.
package com.windmill.sdk;

public enum WindMillUserAgeStatus {
    WindAgeRestrictedStatusNO
}
