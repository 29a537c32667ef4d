/*
 * Sends one-time ad-tracking events (first activation, then day-1 to day-7 retention) to a remote
 * endpoint, but only after privacy consent has been given. reportAppActive is the only entry
 * point: it opens a preferences file that is wiped whenever the install marker changes, reports
 * "active", then works out how many calendar days have passed since the first recorded activation.
 * Each event is posted asynchronously as a form carrying device identifiers. It is flagged in
 * preferences only when the server answers with HTTP success and a JSON code of 1, so an event is
 * sent again on later calls until one succeeds.
 */
package com.raldetra.print.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.raldetra.print.SmokeApplication;
import com.raldetra.print.net.ApiConstants;
import com.raldetra.print.net.SecureOkHttpClient;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Calendar;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class KuaishouMonitorUtil {

    private static final String TAG = "KuaishouTrackApi";
    private static final String PREFS = "kuaishou_api_track_events";
    private static final String KEY_INSTALL_MARKER = "install_marker";
    private static final String KEY_REPORTED_PREFIX = "reported_event_";
    private static final String KEY_FIRST_ACTIVE_TIME = "first_active_time";
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;
    /**
     * One client is shared by every report, so all events reuse its connection pool and
     * configuration.
     */
    private static final OkHttpClient CLIENT = SecureOkHttpClient.create();

    private KuaishouMonitorUtil() {
    }

    /**
     * Call this on each app start; a null context or missing consent makes it a no-op, and calling
     * it repeatedly on the same day sends nothing once the relevant events are flagged.
     */
    public static void reportAppActive(Context context) {
        if (!canReport(context)) return;
        Context appContext = context.getApplicationContext();
        // Must run before any flag is read, because it may clear every stored flag and the
        // first-active time for a new install or update.
        SharedPreferences prefs = preparePrefs(appContext);
        reportEventIfNeeded(context, prefs, "active");
        // On the very first call this only stores the first-active time, so no retention event can
        // fire until a later calendar day.
        reportRetentionIfNeeded(context, prefs);
    }

    private static void reportRetentionIfNeeded(Context context, SharedPreferences prefs) {
        long now = System.currentTimeMillis();
        long firstActiveTime = prefs.getLong(KEY_FIRST_ACTIVE_TIME, 0L);
        if (firstActiveTime <= 0L) {
            prefs.edit().putLong(KEY_FIRST_ACTIVE_TIME, now).apply();
            return;
        }
        // Days are compared by local midnight, not elapsed hours: first active at 23:00 and now
        // 01:00 the next day gives dayDiff 1 even though only two hours passed.
        int dayDiff = dayIndex(now) - dayIndex(firstActiveTime);
        if (dayDiff <= 0) return;
        // Gaps beyond a week collapse to 7, so a return after 30 days still reports "week_stay".
        reportEventIfNeeded(context, prefs, eventNameForStayDay(Math.min(dayDiff, 7)));
    }

    /**
     * Only 1 to 7 map to names (for example 3 becomes "3day_stay"); anything else yields an empty
     * name, which reportEventIfNeeded silently ignores.
     */
    private static String eventNameForStayDay(int dayDiff) {
        if (dayDiff == 1) return "next_day_stay";
        if (dayDiff >= 2 && dayDiff <= 6) return dayDiff + "day_stay";
        if (dayDiff == 7) return "week_stay";
        return "";
    }

    private static void reportEventIfNeeded(Context context, SharedPreferences prefs, String eventName) {
        if (TextUtils.isEmpty(eventName)) return;
        String key = KEY_REPORTED_PREFIX + eventName;
        // Each event name has its own "reported_event_" flag, so every event is sent successfully
        // at most once per install marker.
        if (prefs.getBoolean(key, false)) return;
        Context appContext = context.getApplicationContext();
        // The same identifier is sent both raw and as a lowercased MD5 hex digest; when it is null
        // or empty the raw field is "" and the hash is "".
        String oaid = SmokeApplication.getOaidOrAndroidId(appContext);
        FormBody body = new FormBody.Builder()
                .add("event_name", eventName)
                .add("event_time", String.valueOf(System.currentTimeMillis()))
                .add("oaid", safe(oaid))
                .add("oaid_md5", md5Lower(oaid))
                .add("android_id", safe(SmokeApplication.getCachedAndroidId(appContext)))
                .add("package_name", "com.raldetra.print")
                .add("app_name", "com.raldetra.print")
                .add("version", "10.0.1")
                .add("phone_model", safe(Build.MODEL))
                .add("device_name", safe(Build.DEVICE))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.KUAISHOU_AD_TRACK)
                .post(body)
                .build();
        // The request is queued, and this method returns before any response arrives; the
        // callbacks run on an OkHttp worker thread.
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "kuaishou api track failed event=" + eventName, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing the wrapped response in try-with-resources releases the connection even
                // if reading the body fails.
                try (Response r = response) {
                    String responseBody = "";
                    if (response.body() != null) {
                        try {
                            responseBody = response.body().string();
                        } catch (IOException e) {
                            Log.e(TAG, "read kuaishou api track response failed", e);
                        }
                    }
                    // Both conditions are required: a 200 reply whose JSON lacks code 1 is logged
                    // and left unflagged, so it is retried on a later call.
                    if (response.isSuccessful() && isBusinessSuccess(responseBody)) {
                        prefs.edit().putBoolean(key, true).apply();
                    } else {
                        Log.e(TAG, "kuaishou api track http=" + response.code()
                                + ", event=" + eventName
                                + ", body=" + responseBody);
                    }
                }
            }
        });
    }

    /**
     * Consent is checked on every call rather than cached, so revoking it stops reports
     * immediately.
     */
    private static boolean canReport(Context context) {
        return context != null && PrivacyConsentManager.hasConsent(context);
    }

    private static SharedPreferences preparePrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String marker = getInstallMarker(context);
        // A changed marker wipes all stored flags and the first-active time and then records the
        // new marker, so events fire again after an update.
        if (!TextUtils.equals(marker, prefs.getString(KEY_INSTALL_MARKER, ""))) {
            prefs.edit().clear().putString(KEY_INSTALL_MARKER, marker).apply();
        }
        return prefs;
    }

    /**
     * The marker joins the version code and the last update time, so it changes on any app update
     * or reinstall; if the package lookup throws, a fixed fallback string is used instead.
     */
    private static String getInstallMarker(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode + "_" + info.lastUpdateTime;
        } catch (Throwable ignored) {
            return "10_10.0.1";
        }
    }

    /**
     * Returns the local-midnight timestamp divided by a 24-hour day, which gives an index that
     * rises by one per calendar day while the zone offset stays the same.
     */
    private static int dayIndex(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return (int) (calendar.getTimeInMillis() / DAY_MS);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * A missing body, malformed JSON, or a missing "code" (read as 0) all count as failure.
     */
    private static boolean isBusinessSuccess(String response) {
        if (TextUtils.isEmpty(response)) return false;
        try {
            return new JSONObject(response).optInt("code", 0) == 1;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The input is lowercased before hashing, so identifiers that differ only in letter case
     * produce the same digest.
     */
    private static String md5Lower(String value) {
        if (TextUtils.isEmpty(value)) return "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(value.toLowerCase().getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte item : bytes) {
                String hex = Integer.toHexString(item & 0xff);
                // Pads single-digit bytes, so 0x0a becomes "0a" and the result is always 32 hex
                // characters.
                if (hex.length() == 1) builder.append('0');
                builder.append(hex);
            }
            return builder.toString();
        } catch (Exception ignored) {
            return "";
        }
    }
}
