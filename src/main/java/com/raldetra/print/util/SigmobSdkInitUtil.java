/*
 * Starts the WindMill ad SDK once, on demand, and can then warm the ad network by loading one
 * rewarded ad before it reports readiness. initSDK checks the context, privacy consent and
 * foreground state, and queues callers while a start is running. prepareOaid then waits up to
 * three seconds for an OAID lookup, and startSdk applies the user and privacy settings and calls
 * startWithAppId. finishInitialization posts the result to every queued caller on the main thread.
 * ensureAdNetworkReady adds a second, main-thread-only queue over initSDK, and the result of the
 * warm-up load is delivered through finishAdNetworkPreparation.
 */
package com.raldetra.print.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.mobads.sdk.api.BDAdConfig;
import com.baidu.mobads.sdk.api.MobadsPermissionSettings;
import com.raldetra.print.SmokeApplication;
import com.raldetra.print.UserDataManager;
import com.windmill.sdk.WMAdConfig;
import com.windmill.sdk.WMCustomController;
import com.windmill.sdk.WMNetworkInitListener;
import com.windmill.sdk.WindMillAd;
import com.windmill.sdk.WindMillConsentStatus;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.WindMillUserAgeStatus;
import com.windmill.sdk.banner.WMBannerAdRequest;
import com.windmill.sdk.interstitial.WMInterstitialAdRequest;
import com.windmill.sdk.models.AdInfo;
import com.windmill.sdk.natives.WMNativeAdRequest;
import com.windmill.sdk.reward.WMRewardAd;
import com.windmill.sdk.reward.WMRewardAdListener;
import com.windmill.sdk.reward.WMRewardAdRequest;
import com.windmill.sdk.reward.WMRewardInfo;
import com.windmill.sdk.splash.WMSplashAdRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SigmobSdkInitUtil {

    /**
     * Callers of initSDK waiting for the start that is running; changed only under the class lock
     * and emptied only by finishInitialization.
     */
    private static final List<InitCallback> pendingCallbacks = new ArrayList<>();

    /**
     * Volatile so isInitialized can read it without the lock; it is set to the final result, so a
     * failed start leaves it false and a later initSDK can try again.
     */
    private static volatile boolean initialized = false;

    /**
     * True from the moment initSDK calls prepareOaid until finishInitialization runs; while it is
     * set, new callers are only queued.
     */
    private static boolean initializing = false;

    public interface InitCallback {
        void onResult(boolean success);
    }

    /**
     * Copying and then clearing the queue before posting leaves an empty queue for any later
     * start; each callback runs on the main thread in a later message, even when this is called
     * from the main thread.
     */
    private static synchronized void finishInitialization(boolean success) {
        initialized = success;
        initializing = false;

        List<InitCallback> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();

        Handler mainHandler = new Handler(Looper.getMainLooper());
        for (InitCallback callback : callbacks) {
            mainHandler.post(() -> callback.onResult(success));
        }
    }




    /**
     * preparingAdNetwork, adNetworkReady and networkCallbacks are read and written only inside
     * main-looper posts made by ensureAdNetworkReady and warmupAdNetwork, so they rely on the
     * single main thread rather than a lock.
     */
    private static boolean preparingAdNetwork = false;

    private static boolean adNetworkReady = false;

    private static final List<InitCallback> networkCallbacks = new ArrayList<>();

    private static final String TAG = "SigmobSdkInitUtil";

    private SigmobSdkInitUtil() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Each early exit answers the caller at once on the calling thread, while queued callers are
     * answered later through main-thread posts; a null callback is allowed. The checks run in
     * order: null context, consent, foreground, already initialized (which also refreshes the
     * channel map and answers true), then queue the caller, and start only if no start is running.
     */
    public static synchronized void initSDK(Context context, InitCallback callback) {
        if (context == null) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }

        Context appContext = context.getApplicationContext();
        if (!hasAgreedToPrivacy(appContext)) {
            Log.d(TAG, "privacy not agreed, skip Sigmob init");
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }

        if (!SmokeApplication.isInForeground()) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }

        if (initialized) {
            updateCustomMap(appContext);
            if (callback != null) {
                callback.onResult(true);
            }
            return;
        }

        if (callback != null) {
            pendingCallbacks.add(callback);
        }

        if (initializing) {
            return;
        }
        initializing = true;

        // The lock is released as soon as this returns; startSdk runs later on the main thread,
        // and the initializing flag keeps other callers queued in the meantime.
        prepareOaid(appContext, () -> startSdk(appContext));
    }

    /**
     * Runs onReady once on the main thread, triggered by whichever comes first: OAID success, OAID
     * failure, a thrown error, or the 3000 ms timeout. The AtomicBoolean drops every later
     * trigger.
     */
    private static void prepareOaid(Context appContext, Runnable onReady) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        AtomicBoolean done = new AtomicBoolean(false);

        Runnable callOnce = () -> {
            if (!done.compareAndSet(false, true)) {
                return;
            }
            // Removes the pending timeout and any other callOnce posts queued through this Handler
            // instance only; messages from other Handlers on the main looper stay untouched.
            mainHandler.removeCallbacksAndMessages(null);
            onReady.run();
        };

        mainHandler.postDelayed(callOnce, 3000);

        try {
            OaidHelper.getOaid(appContext, new OaidHelper.OaidCallback() {
                    @Override
                    public void onSuccess(String oaid) {
                        // The OAID value is not used here; startSdk later reads
                        // OaidHelper.getSavedOaid instead.
                        mainHandler.post(callOnce);
                    }

                    @Override
                    public void onFailure(String error) {
                        mainHandler.post(callOnce);
                    }
                });
        } catch (Throwable t) {
            mainHandler.post(callOnce);
        }
    }

    /**
     * Consent and foreground are checked again because up to three seconds may have passed since
     * initSDK; if either fails, the start ends with false.
     */
    private static void startSdk(Context appContext) {
        if (!hasAgreedToPrivacy(appContext) || !SmokeApplication.isInForeground()) {
            finishInitialization(false);
            return;
        }

        try {
            // Applied once before the SDK starts and again in onNetworkInitBefore whenever a Baidu
            // config builder is about to be used, so the Baidu permission flags are set at both
            // points.
            configureBaiduPrivacySettings();

            WindMillAd windMillAd = WindMillAd.sharedAds();
            windMillAd.setUserAge(18);
            windMillAd.setAdult(true);
            windMillAd.setPersonalizedAdvertisingOn(true);
            windMillAd.setIsAgeRestrictedUser(WindMillUserAgeStatus.WindAgeRestrictedStatusNO);
            windMillAd.setUserGDPRConsentStatus(WindMillConsentStatus.ACCEPT);
            windMillAd.setNetworkInitListener(new WMNetworkInitListener() {
                @Override
                public void onNetworkInitBefore(int networkId, Object configBuilder) {
                    if (configBuilder instanceof BDAdConfig.Builder) {
                        configureBaiduPrivacySettings();
                    }
                }

                @Override
                public void onNetworkInitSuccess(int networkId) {
                }

                @Override
                public void onNetworkInitFailed(int networkId, int errorCode, String message) {
                }
            });
            updateCustomMap(appContext);

            // The controller answers false to all five permission queries and supplies only the
            // saved Android ID and OAID; getDevOaid turns a null OAID into an empty string.
            WMAdConfig config = new WMAdConfig.Builder()
                .customController(new WMCustomController() {
                    @Override
                    public boolean isCanUseAppList() {
                        return false;
                    }

                    @Override
                    public boolean isCanUseLocation() {
                        return false;
                    }

                    @Override
                    public boolean isCanUseWriteExternal() {
                        return false;
                    }

                    @Override
                    public boolean isCanUseAndroidId() {
                        return false;
                    }

                    @Override
                    public boolean isCanUseOaid() {
                        return false;
                    }

                    @Override
                    public String getAndroidId() {
                        return OaidHelper.getSavedAndroidId(appContext);
                    }

                    @Override
                    public String getDevOaid() {
                        String oaid = OaidHelper.getSavedOaid(appContext);
                        return oaid == null ? "" : oaid;
                    }
                })
                .build();

            windMillAd.startWithAppId(
                appContext,
                "YOUR_SIGMOB_APP_ID",
                config,
                new WindMillAd.WindMillAdInitListener() {
                    @Override
                    public void onInitSuccess() {
                        // The channel map is pushed again once the SDK reports a successful start,
                        // in addition to the push made before startWithAppId.
                        initialized = true;
                        updateCustomMap(appContext);
                        finishInitialization(true);
                    }

                    @Override
                    public void onInitFailed(int errorCode, String message) {
                        Log.e(TAG, "Sigmob init failed, code=" + errorCode + ", msg=" + message);
                        finishInitialization(false);
                    }
                }
            );
        } catch (Throwable throwable) {
            // Any throwable from setup or startWithAppId ends the start with false, which clears
            // initializing so later calls can try again.
            Log.e(TAG, "Sigmob init error", throwable);
            finishInitialization(false);
        }
    }

    /**
     * callback must be non-null, since it is called directly. After one successful warm-up, later
     * calls answer true at once without loading again. Only the first caller's activity,
     * placementId and userId are used; callers that arrive during preparation just wait for that
     * caller's result.
     */
    public static void ensureAdNetworkReady(Activity activity, String placementId, String userId, InitCallback callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            if (adNetworkReady) {
                callback.onResult(true);
                return;
            }
            networkCallbacks.add(callback);
            if (preparingAdNetwork) {
                return;
            }
            preparingAdNetwork = true;
            // initSDK may call back synchronously on an early exit or from a posted message;
            // posting again keeps the checks below on the main thread. The outcome is false if the
            // start failed, the activity is finishing or destroyed, or the placement id is empty.
            initSDK(activity, success -> mainHandler.post(() -> {
                if (!success || activity.isFinishing() || activity.isDestroyed() || TextUtils.isEmpty(placementId)) {
                    finishAdNetworkPreparation(false);
                    return;
                }
                warmupAdNetwork(activity, placementId, userId);
            }));
        });
    }

    /**
     * Loads one rewarded ad only to exercise the network. A load success, load error, play error,
     * close, thrown load exception or the 10000 ms timeout each calls finish, which acts once: it
     * waits 800 ms, destroys the ad and reports true. Preparation therefore succeeds even when the
     * load fails or times out.
     */
    private static void warmupAdNetwork(Activity activity, String placementId, String userId) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Map<String, Object> extras = new HashMap<>();
        // HashMap accepts a null userId here, so the extras entry is written even without a user.
        extras.put("user_id", userId);
        WMRewardAd rewardAd = new WMRewardAd(activity, createRewardAdRequest(placementId, userId, extras));
        AtomicBoolean finished = new AtomicBoolean();
        Runnable finish = () -> {
            if (!finished.compareAndSet(false, true)) {
                return;
            }
            // Cancels the 10000 ms timeout; it runs before the 800 ms step is posted, so that step
            // is not removed.
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler.postDelayed(() -> {
                try {
                    rewardAd.destroy();
                } catch (Throwable ignored) {
                }
                finishAdNetworkPreparation(true);
            }, 800);
        };
        mainHandler.postDelayed(finish, 10000);
        rewardAd.setRewardedAdListener(new WMRewardAdListener() {
            @Override
            public void onVideoAdLoadSuccess(String placementId) {
                mainHandler.post(finish);
            }

            @Override
            public void onVideoAdLoadError(WindMillError error, String placementId) {
                Log.d(TAG, "GroMore预热返回: " + error);
                mainHandler.post(finish);
            }

            @Override
            public void onVideoAdPlayStart(AdInfo adInfo) {}

            @Override
            public void onVideoAdPlayEnd(AdInfo adInfo) {}

            @Override
            public void onVideoAdPlayError(WindMillError error, String placementId) {
                mainHandler.post(finish);
            }

            @Override
            public void onVideoAdClicked(AdInfo adInfo) {}

            @Override
            public void onVideoAdClosed(AdInfo adInfo) {
                mainHandler.post(finish);
            }

            @Override
            public void onVideoRewarded(AdInfo adInfo, WMRewardInfo rewardInfo) {}
        });
        try {
            rewardAd.loadAd();
        } catch (Throwable ignored) {
            mainHandler.post(finish);
        }
    }

    /**
     * Runs only on the main thread and calls each callback synchronously here. Clearing
     * preparingAdNetwork first means a callback that calls ensureAdNetworkReady after a failure
     * starts a fresh attempt.
     */
    private static void finishAdNetworkPreparation(boolean success) {
        preparingAdNetwork = false;
        adNetworkReady = success;
        List<InitCallback> callbacks = new ArrayList<>(networkCallbacks);
        networkCallbacks.clear();
        for (InitCallback callback : callbacks) {
            callback.onResult(success);
        }
    }

    /**
     * Turns off each Baidu permission listed and limits personalised ads; a throwable is logged
     * and swallowed so the SDK start goes on.
     */
    private static void configureBaiduPrivacySettings() {
        try {
            MobadsPermissionSettings.setPermissionReadDeviceID(false);
            MobadsPermissionSettings.setPermissionAppList(false);
            MobadsPermissionSettings.setPermissionLocation(false);
            MobadsPermissionSettings.setPermissionStorage(false);
            MobadsPermissionSettings.setPermissionOAID(false);
            MobadsPermissionSettings.setPermissionDeviceInfo(false);
            MobadsPermissionSettings.setPermissionAppUpdate(false);
            MobadsPermissionSettings.setPermissionRunningApp(false);
            MobadsPermissionSettings.setLimitPersonalAds(true);
        } catch (Throwable throwable) {
            Log.e(TAG, "configure Baidu privacy settings failed", throwable);
        }
    }

    public static WMRewardAdRequest createRewardAdRequest(String placementId, String userId, Map<String, Object> options) {
        return new WMRewardAdRequest(placementId, userId, options);
    }

    public static WMInterstitialAdRequest createInterstitialAdRequest(String placementId, String userId) {
        return new WMInterstitialAdRequest(placementId, userId, null);
    }

    public static WMNativeAdRequest createNativeAdRequest(String placementId, String userId) {
        // Requests one native ad per load.
        return new WMNativeAdRequest(placementId, userId, 1, null);
    }

    /**
     * Width, height and ad count reach the SDK only through these option keys.
     */
    public static WMBannerAdRequest createBannerRequest(String placementId, String userId, int width, int height, int adCount) {
        Map<String, Object> options = new HashMap<>();
        options.put("ad_key_height", height);
        options.put("ad_key_width", width);
        options.put("ad_count", adCount);
        return new WMBannerAdRequest(placementId, userId, options);
    }

    public static WMSplashAdRequest createSplashAdRequest(String placementId, String userId, Map<String, Object> options) {
        return new WMSplashAdRequest(placementId, userId, options);
    }

    private static boolean hasAgreedToPrivacy(Context context) {
        return PrivacyConsentManager.hasConsent(context);
    }

    /**
     * The channel comes from UserDataManager, falling back to the device's unique id; if both are
     * empty, the SDK map is left as it was. Any error is logged and swallowed, so callers never
     * see it.
     */
    public static void updateCustomMap(Context context) {
        try {
            String channel = new UserDataManager(context).getChannel();
            if (TextUtils.isEmpty(channel)) {
                channel = SmokeApplication.getUniqueID(context);
            }
            if (TextUtils.isEmpty(channel)) {
                return;
            }
            Map<String, String> customMap = new HashMap<>();
            customMap.put("channel", channel);
            WindMillAd.sharedAds().initCustomMap(customMap);
        } catch (Throwable throwable) {
            Log.e(TAG, "update Sigmob channel failed", throwable);
        }
    }
}
