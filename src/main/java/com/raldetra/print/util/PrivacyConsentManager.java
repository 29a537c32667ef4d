/*
 * Stores the user's privacy agreement in SharedPreferences together with the policy version it was
 * given for.
 */
package com.raldetra.print.util;

import android.content.Context;
import android.content.SharedPreferences;

/** 隐私政策授权状态：用户已同意且协议版本不低于当前版本。 */
public final class PrivacyConsentManager {

    public static final String PRIVACY_URL = "https://video.example/privacy-print.html";

    private static final String PREFS_NAME = "privacy_consent";
    private static final String KEY_AGREED = "privacy_agreed";
    private static final String KEY_POLICY_VERSION = "privacy_policy_version";
    /**
     * Raising this makes hasConsent false for users who agreed to an older version, until
     * grantConsent runs again.
     */
    private static final int CURRENT_POLICY_VERSION = 1;

    private PrivacyConsentManager() {}

    public static boolean hasConsent(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences prefs = prefs(context);
        // Consent needs both the flag and a version of at least CURRENT_POLICY_VERSION; a fresh
        // install reads false and 0.
        return prefs.getBoolean(KEY_AGREED, false)
                && prefs.getInt(KEY_POLICY_VERSION, 0) >= CURRENT_POLICY_VERSION;
    }

    public static void grantConsent(Context context) {
        if (context == null) {
            return;
        }
        prefs(context)
                .edit()
                .putBoolean(KEY_AGREED, true)
                .putInt(KEY_POLICY_VERSION, CURRENT_POLICY_VERSION)
                .apply();
    }

    private static SharedPreferences prefs(Context context) {
        // Using the application context makes the lookup independent of whichever component is
        // passed in.
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
