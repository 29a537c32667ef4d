/*
 * Resolves the device OAID on the main thread, gating every request on privacy consent and
 * foreground state. getOaid first caches the Android ID and answers from a valid cached OAID when
 * one exists. Otherwise it starts a single MSA SDK request per process and queues any callers that
 * arrive while that request runs. The SDK listener, the timeout runnable and init errors all end
 * in finishSuccess or finishFailure, which use drain to hand out the queued callbacks once for the
 * active request id. Results and the cached Android ID are kept in the oaid_prefs
 * SharedPreferences file.
 */
package com.raldetra.print.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.raldetra.print.SmokeApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * MSA 设备标识（OAID）工具。
 *
 * 注意：
 *  1) 拿不到 OAID 时回调失败，调用方可改用缓存的 Android ID。
 *  2) 需要用户已同意隐私政策，且应用在前台时才会请求。
 *  3) SDK 回调切回主线程后再回调，每个进程只请求一次。
 */
public final class OaidHelper {

    /**
     * If the SDK has not answered 2.5 s after a request starts, the posted timeout fails every
     * queued caller.
     */
    private static final long TIMEOUT_MS = 2500L;
    private static final String PREF_NAME = "oaid_prefs";
    private static final String KEY_OAID = "device_oaid";
    private static final String KEY_ANDROID_ID = "cached_android_id";
    private static final String KEY_SOURCE = "device_oaid_source";
    private static final String TAG = "OaidHelper";

    /**
     * The timeout and the SDK result are posted here, so request state changes and caller
     * notifications happen on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Guards fetching, attempted, requestId and CALLBACKS, and the timeout cleared in drain.
     */
    private static final Object LOCK = new Object();
    /**
     * Callers waiting on the in-flight request; drain empties it.
     */
    private static final List<OaidCallback> CALLBACKS = new ArrayList<>();

    /**
     * True from the start of a request until drain; while set, new callers are queued instead of
     * starting another fetch.
     */
    private static boolean fetching;
    /**
     * Set on the first request and never cleared, so later callers without a cached OAID fail at
     * once for the rest of the process.
     */
    private static boolean attempted;
    /**
     * Tags the current request, so a late SDK result or timeout is checked against it through
     * isActive.
     */
    private static int requestId;
    /**
     * The pending timeout runnable, removed by drain once the request settles.
     */
    private static Runnable timeout;

    private OaidHelper() {}

    public interface OaidCallback {
        void onSuccess(String oaid);
        void onFailure(String reason);
    }

    /**
     * Null, blank, and any value made only of zeros and dashes count as invalid. For example,
     * "0000-0000" reduces to "00000000" and returns true, "---" reduces to empty and returns true,
     * and "00a0" returns false.
     */
    public static boolean isInvalidOaid(String v) {
        if (TextUtils.isEmpty(v) || v.trim().isEmpty()) {
            return true;
        }

        String s = v.trim().replace("-", "");
        if (s.isEmpty()) {
            return true;
        }

        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != '0') {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidOaid(String v) {
        return !isInvalidOaid(v);
    }

    /** 获取 OAID；前台和隐私同意可用后才请求，另有本地缓存兜底。 */
    public static void getOaid(Context context, OaidCallback callback) {
        // A null context or callback returns silently without calling back.
        if (context == null || callback == null) {
            return;
        }

        Context appContext = context.getApplicationContext();
        // Off the main thread the call re-posts itself, so the rest of getOaid and its callbacks
        // run on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> getOaid(appContext, callback));
            return;
        }

        if (!hasPrivacyConsent(appContext)) {
            Log.d(TAG, "[PRIVACY_ID] blocked reason=no_consent");
            callback.onFailure("Privacy policy has not been accepted");
            return;
        }
        // The Android ID is cached before the OAID lookup, and only in the foreground, so callers
        // that get a failure have it to fall back on.
        if (SmokeApplication.isInForeground()) {
            cacheAndroidId(appContext);
        }

        // A valid cached OAID answers immediately, even in the background; only a fresh SDK fetch
        // needs the foreground.
        String saved = getSavedOaid(appContext);
        if (isValidOaid(saved)) {
            Log.d(TAG, "[PRIVACY_ID] ready source=oaid_cache foreground=" + SmokeApplication.isInForeground());
            callback.onSuccess(saved);
            return;
        }
        if (!SmokeApplication.isInForeground()) {
            Log.d(TAG, "[PRIVACY_ID] blocked reason=background");
            callback.onFailure("Application is in background");
            return;
        }

        // Under the lock the caller joins an in-flight request, is refused after the single
        // attempt, or starts a new request with a fresh id.
        int id;
        synchronized (LOCK) {
            if (fetching) {
                CALLBACKS.add(callback);
                return;
            }
            if (attempted) {
                callback.onFailure("OAID unavailable for this session; use cached Android ID");
                return;
            }
            CALLBACKS.add(callback);
            fetching = true;
            attempted = true;
            id = ++requestId;
        }

        // The timeout captures this id, so if it fires after the request has settled, isActive
        // rejects it.
        timeout = () -> finishFailure(id, "OAID request timed out; use cached Android ID");
        MAIN.postDelayed(timeout, TIMEOUT_MS);
        Log.d(TAG, "[PRIVACY_ID] fetch_start source=msa_1.0.25 foreground=true");
        fetchWithMsa(appContext, id);
    }

    public static void getDeviceIdPreferOaid(Context context, OaidCallback callback) {
        getOaid(context, callback);
    }

    /**
     * The listener's work is posted to MAIN, where stale results are dropped and the request fails
     * if consent or foreground were lost in the meantime.
     */
    private static void fetchWithMsa(Context context, int id) {
        try {
            int code = MdidSdkHelper.InitSdk(context, false, new IIdentifierListener() {
                @Override
                public void OnSupport(boolean isSupport, IdSupplier supplier) {
                    MAIN.post(() -> {
                        if (!isActive(id)) {
                            return;
                        }
                        if (!hasPrivacyConsent(context) || !SmokeApplication.isInForeground()) {
                            finishFailure(id, "OAID callback arrived in background");
                            return;
                        }
                        try {
                            // An unsupported device or a null supplier yields an empty string,
                            // which then fails validation.
                            String oaid = isSupport && supplier != null ? supplier.getOAID() : "";
                            if (isSupport && isValidOaid(oaid)) {
                                finishSuccess(context, id, oaid);
                            } else {
                                finishFailure(id, "OAID is unavailable or invalid");
                            }
                        } catch (Throwable e) {
                            finishFailure(id, e.getMessage());
                        }
                    });
                }
            });

            // 返回 0 或 1008614 时等待回调，其他返回值视为初始化失败。
            if (code != 0 && code != 1008614) {
                finishFailure(id, "MSA initialization failed: " + code);
            }
        } catch (Throwable e) {
            // Catching Throwable keeps SDK errors from reaching getOaid's caller; the request
            // fails instead.
            finishFailure(id, e.getMessage());
        }
    }

    /**
     * True only for the request still in flight; false after drain or for an older id.
     */
    private static boolean isActive(int id) {
        synchronized (LOCK) {
            return fetching && requestId == id;
        }
    }

    public static boolean isFetching() {
        synchronized (LOCK) {
            return fetching;
        }
    }

    /**
     * Consent and foreground are checked again so that no OAID is written once either is lost; the
     * OAID is then stored with its source tag before callers are notified.
     */
    private static void finishSuccess(Context context, int id, String oaid) {
        if (!isActive(id)) {
            return;
        }
        if (!hasPrivacyConsent(context) || !SmokeApplication.isInForeground()) {
            finishFailure(id, "Application is in background");
            return;
        }

        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_OAID, oaid)
                .putString(KEY_SOURCE, "msa_oaid_sdk_1.0.25")
                .apply();
        Log.d(TAG, "[PRIVACY_ID] fetch_success source=msa_1.0.25 cached=true foreground=true");
        // Callbacks run outside the lock on a copy, so a callback that calls getOaid sees fetching
        // already cleared and the list is not changed while it is iterated.
        List<OaidCallback> callbacks = drain(id);
        for (OaidCallback c : callbacks) c.onSuccess(oaid);
    }

    private static void finishFailure(int id, String reason) {
        if (!isActive(id)) {
            return;
        }
        Log.d(TAG, "[PRIVACY_ID] fetch_failed foreground=" + SmokeApplication.isInForeground()
                + " reason=" + reason);
        List<OaidCallback> callbacks = drain(id);
        // A null reason, such as from an exception without a message, is passed on as an empty
        // string.
        for (OaidCallback c : callbacks) c.onFailure(reason == null ? "" : reason);
    }

    /**
     * Returns an empty list for a stale id, which makes success and failure mutually exclusive for
     * a request; otherwise it cancels the timeout, empties the queue and ends the fetch.
     */
    private static List<OaidCallback> drain(int id) {
        synchronized (LOCK) {
            if (!fetching || requestId != id) {
                return new ArrayList<>();
            }
            if (timeout != null) MAIN.removeCallbacks(timeout);
            timeout = null;
            ArrayList<OaidCallback> copy = new ArrayList<>(CALLBACKS);
            CALLBACKS.clear();
            fetching = false;
            return copy;
        }
    }

    /**
     * Same result as getSavedAndroidId.
     */
    public static String getCachedAndroidId(Context context) {
        return getSavedAndroidId(context);
    }

    /**
     * Returns empty without consent, even if an ID is stored.
     */
    public static String getSavedAndroidId(Context context) {
        if (context == null || !hasPrivacyConsent(context)) {
            return "";
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_ANDROID_ID, "");
    }

    /**
     * Reads the system Android ID only while none is stored, so an existing value is never
     * overwritten.
     */
    private static void cacheAndroidId(Context context) {
        if (!TextUtils.isEmpty(getSavedAndroidId(context))) {
            return;
        }
        try {
            String id = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(id)) {
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putString(KEY_ANDROID_ID, id)
                        .apply();
            }
        } catch (Throwable e) {
            Log.w(TAG, "Android ID unavailable", e);
        }
    }

    /**
     * Returns null when consent is missing or the stored value is invalid; a non-empty invalid
     * value, such as all zeros, is also deleted along with its source.
     */
    public static String getSavedOaid(Context context) {
        if (context == null || !hasPrivacyConsent(context)) {
            return null;
        }
        try {
            String oaid = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_OAID, null);

            if (isInvalidOaid(oaid)) {
                if (!TextUtils.isEmpty(oaid)) {
                    clearSavedOaid(context);
                }
                return null;
            }

            return oaid;
        } catch (Exception e) {
            Log.e(TAG, "read OAID failed", e);
            return null;
        }
    }

    /**
     * The source tag written by finishSuccess, or empty without consent or before any success.
     */
    public static String getSavedOaidSource(Context context) {
        if (context == null || !hasPrivacyConsent(context)) {
            return "";
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_SOURCE, "");
    }

    /**
     * Clears regardless of consent; the cached Android ID is kept.
     */
    public static void clearSavedOaid(Context context) {
        if (context == null) {
            return;
        }
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_OAID)
                .remove(KEY_SOURCE)
                .apply();
    }

    /**
     * Consent is read from PrivacyConsentManager at each check, so a change in the stored consent
     * applies to the next call.
     */
    private static boolean hasPrivacyConsent(Context context) {
        return context != null && PrivacyConsentManager.hasConsent(context);
    }
}
