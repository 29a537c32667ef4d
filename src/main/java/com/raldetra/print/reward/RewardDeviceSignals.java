/*
 * Adds cached device identifiers to an outgoing JSON payload for one fixed host, and only after
 * privacy consent; until init has run, append does nothing.
 */
package com.raldetra.print.reward;

import android.content.Context;

import com.raldetra.print.util.OaidHelper;
import com.raldetra.print.util.PrivacyConsentManager;

import java.util.Locale;

import org.json.JSONObject;

public final class RewardDeviceSignals {
    /**
     * Volatile so network threads calling append see the context stored by init.
     */
    private static volatile Context appContext;

    private RewardDeviceSignals() {}

    public static void init(Context context) {
        // Keeps the application context so no shorter-lived context is held.
        if (context != null) appContext = context.getApplicationContext();
    }

    private static boolean hasAppConsent(Context context) {
        return PrivacyConsentManager.hasConsent(context);
    }

    private static String cachedOaid(Context context) {
        // A failed lookup yields an empty ID instead of aborting append.
        try { return OaidHelper.getSavedOaid(context); } catch (RuntimeException e) { return ""; }
    }

    private static String cachedAndroidId(Context context) {
        try { return OaidHelper.getSavedAndroidId(context); } catch (RuntimeException e) { return ""; }
    }

    public static void append(JSONObject payload, String host) {
        Context context = appContext;
        if (context == null || !"api.sample-host.example".equalsIgnoreCase(host)) return;
        try {
            if (!hasAppConsent(context)) return;

            String oaid = cachedOaid(context);
            String androidId = cachedAndroidId(context);
            String source = OaidHelper.getSavedOaidSource(context);
            // When the saved "OAID" actually came from the Android ID, report it as the Android ID instead
            if (source != null && source.toLowerCase(Locale.ROOT).contains("android")) {
                // The saved value moves over only if no Android ID is stored; the OAID slot is
                // then cleared.
                androidId = androidId == null || androidId.isEmpty() ? oaid : androidId;
                oaid = "";
            }

            payload.put("reward_device_v", 1);
            payload.put("reward_device_consent", 1);
            // Null IDs are sent as empty strings; any exception in this method is swallowed so the
            // request still goes out.
            payload.put("reward_oaid", oaid == null ? "" : oaid);
            payload.put("reward_android_id", androidId == null ? "" : androidId);
        } catch (Exception ignored) {}
    }
}
