/*
 * Shows a splash ad through the WindMill SDK and makes the caller's onFinish run at most once,
 * after a load failure, a present failure, a timeout or the ad closing. show() starts a 15-second
 * load timeout and initializes the SDK. For logged-in users it then refreshes the security config,
 * runs a security check and asks AdReporter whether an ad is available, before ensureSdkAndLoad
 * initializes the SDK again and calls load(). These steps share per-call objects passed between
 * them: an AtomicBoolean finished flag, a SplashLoadState, a one-slot ad array and a main-thread
 * Handler. load() only loads the ad, and the load-success callback shows it.
 */
package com.raldetra.print.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.raldetra.print.UserDataManager;
import com.raldetra.print.security.SecurityCheckUtil;
import com.raldetra.print.util.SigmobSdkInitUtil;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;
import com.windmill.sdk.splash.IWMSplashEyeAd;
import com.windmill.sdk.splash.WMSplashAd;
import com.windmill.sdk.splash.WMSplashAdListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 开屏广告控制器（风车 SDK）
 * 加载失败、展示失败、超时或广告关闭后进入首页。
 */
public final class SplashAdController {

    private static final String TAG = "SplashAdController";
    private static final String LOG_PREFIX = "[SPLASH_AD_FLOW] ";
    /**
     * Caps only the wait for the ad to come back; once the ad is loaded or presented the timeout
     * is cancelled, so how long the ad is displayed is not limited by it.
     */
    private static final long LOAD_TIMEOUT_MS = 15_000L;

    private SplashAdController() {
    }

    /**
     * 显示开屏广告（广告可用即请求并展示，否则进入首页）。
     *
     * @param activity  当前 Activity（LAUNCHER）
     * @param container 承载广告的容器（将被设置为 VISIBLE）
     * @param onFinish  最终无广告/展示后关闭/异常/超时的回调
     */
    public static void show(Activity activity, FrameLayout container, Runnable onFinish) {
        // With no activity or container nothing can be shown, so onFinish runs at once on the
        // calling thread; onFinish itself must be non-null here.
        if (activity == null || container == null) {
            onFinish.run();
            return;
        }

        AtomicBoolean finished = new AtomicBoolean(false);
        SplashLoadState loadState = new SplashLoadState();
        // A one-element array lets the lambdas publish and clear the ad created later in load(),
        // so both release paths can destroy it.
        WMSplashAd[] adRef = new WMSplashAd[1];
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Releases the ad and hides the container without calling onFinish; it is used only when
        // the activity is destroyed.
        Runnable releaseAd = () -> {
            mainHandler.removeCallbacksAndMessages(null);
            WMSplashAd ad = adRef[0];
            if (ad != null) {
                try {
                    ad.destroy();
                } catch (RuntimeException ignored) {
                }
                adRef[0] = null;
            }
            container.setVisibility(View.GONE);
        };
        // Only activities that are a LifecycleOwner get cleanup on destroy; for others the ad is
        // released only through finishOnce.
        if (activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().addObserver(new DefaultLifecycleObserver() {
                @Override
                public void onDestroy(LifecycleOwner owner) {
                    // Setting finished first turns finishOnce and every later callback into
                    // no-ops, so onFinish is not called after destruction.
                    finished.set(true);
                    releaseAd.run();
                    owner.getLifecycle().removeObserver(this);
                }
            });
        }

        Runnable finishOnce = () -> {
            // compareAndSet makes this one-shot: for example, a close callback and a timeout both
            // reaching here still call onFinish only once.
            if (!finished.compareAndSet(false, true)) return;
            // Clearing all pending messages also cancels the timeout if it has not fired yet.
            mainHandler.removeCallbacksAndMessages(null);
            WMSplashAd ad = adRef[0];
            if (ad != null) {
                try {
                    ad.destroy();
                } catch (RuntimeException ignored) {
                }
                adRef[0] = null;
            }
            container.setVisibility(View.GONE);
            onFinish.run();
        };

        Runnable timeoutRunnable = () -> {
            // The timeout wins only while the state is still WAITING; once a load or present
            // callback has moved the state on, it does nothing.
            if (!loadState.claimTimeout()) return;
            Log.e(TAG, LOG_PREFIX + "未收到广告加载成功回调，超时进入首页");
            finishOnce.run();
        };
        // Called from both load success and present success; markReturned acts only from WAITING,
        // so a second call is harmless.
        Runnable onAdReturned = () -> {
            loadState.markReturned();
            mainHandler.removeCallbacks(timeoutRunnable);
            Log.e(TAG, LOG_PREFIX + "广告已返回，取消加载超时，等待用户关闭或广告自然结束");
        };
        mainHandler.postDelayed(timeoutRunnable, LOAD_TIMEOUT_MS);

        // The init callback is hopped onto the UI thread before the view and activity-state
        // checks.
        SigmobSdkInitUtil.initSDK(activity, initSuccess -> {
            activity.runOnUiThread(() -> {
                // Skips the work if the flow already ended (timeout or destruction) or the
                // activity is going away.
                if (finished.get() || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                if (!initSuccess) {
                    Log.e(TAG, LOG_PREFIX + "SDK初始化失败，进入首页");
                    finishOnce.run();
                    return;
                }
                UserDataManager userDataManager = new UserDataManager(activity);
                String userId = getUserId(userDataManager);
                boolean isLoggedIn = userDataManager.isLoggedIn();
                // Logged-out users still get an ad, but with reportAndRewardEnabled false and no
                // cached event id.
                if (!isLoggedIn) {
                    // 未登录用户跳过安全检测与广告数据上报
                    Log.e(TAG, LOG_PREFIX + "用户未登录，跳过检测与上报，仅展示开屏广告");
                    activity.runOnUiThread(() -> ensureSdkAndLoad(activity, container, null, 0, "", false,
                            adRef, finishOnce, onAdReturned, finished, loadState));
                    return;
                }
                // Refresh config, then the security check, then the availability check; a failed
                // check or an unavailable ad goes straight to finishOnce.
                AdReporter.refreshSecurityConfig(activity, userId, () -> {
                    if (finished.get() || activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    if (!SecurityCheckUtil.checkBeforeAdRequest(activity, "开屏广告").isSecure) {
                        activity.runOnUiThread(finishOnce);
                        return;
                    }
                    AdReporter.checkAdAvailable(activity, AdConstants.TYPE_SPLASH, "splash",
                            (available, message, allowPerk, allowPerkMoney, eventId) -> {
                        if (!available) {
                            activity.runOnUiThread(finishOnce);
                            return;
                        }
                        // 消费缓存的 eventId
                        AdReporter.consumeCachedEventId(AdConstants.TYPE_SPLASH, AdConstants.getPageTypeParam("splash"), eventId);
                        // The eventId from the availability check is passed on, so the request,
                        // exposure and click reports in load() share it.
                        activity.runOnUiThread(() -> ensureSdkAndLoad(activity, container, eventId, allowPerk, allowPerkMoney, true,
                                adRef, finishOnce, onAdReturned, finished, loadState));
                    });
                });
            });
        });
    }

    /**
     * Initializes the SDK again before loading, and repeats the finished and activity guards
     * because the callback may arrive after a timeout or destruction.
     */
    private static void ensureSdkAndLoad(final Activity activity, final FrameLayout container, final String cachedEventId, final int allowPerk, final String allowPerkMoney, final boolean reportAndRewardEnabled,
                                         final WMSplashAd[] adRef, final Runnable finishOnce, final Runnable onAdReturned, final AtomicBoolean finished,
                                         final SplashLoadState loadState) {
        if (finished.get() || activity.isFinishing() || activity.isDestroyed()) return;
        SigmobSdkInitUtil.initSDK(activity, success -> {
            activity.runOnUiThread(() -> {
                if (finished.get() || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                if (!success) {
                    finishOnce.run();
                    return;
                }
                load(activity, container, cachedEventId, allowPerk, allowPerkMoney, reportAndRewardEnabled, adRef, finishOnce, onAdReturned, finished, loadState);
            });
        });
    }

    /**
     * Builds a request carrying the user id and the full-screen pixel size, records the request
     * when reporting is on, attaches the listener and calls loadAdOnly.
     */
    private static void load(final Activity activity, final FrameLayout container, final String eventId, final int allowPerk, final String allowPerkMoney, final boolean reportAndRewardEnabled,
                             final WMSplashAd[] adRef, final Runnable finishOnce, final Runnable onAdReturned, final AtomicBoolean finished,
                             final SplashLoadState loadState) {
        String userId = getUserId(activity);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // 传入开屏全屏尺寸（像素）
        final Map<String, Object> options = new HashMap<>();
        options.put("user_id", userId);
        options.put("ad_key_width", dm.widthPixels);
        options.put("ad_key_height", dm.heightPixels);
        // With reporting on and a non-empty cached id, that id is used; with reporting on and no
        // id, a splash-typed id is created; with reporting off the empty string leads to the
        // untyped createEventId() below.
        String actualEventId = (reportAndRewardEnabled && eventId != null && !eventId.isEmpty())
                ? eventId
                : (reportAndRewardEnabled ? AdReporter.createEventId(AdConstants.TYPE_SPLASH, AdConstants.getPageTypeParam("splash")) : "");
        if (actualEventId.isEmpty()) {
            actualEventId = AdReporter.createEventId();
        }

        final AdTrace.Session trace = AdTrace.begin(
            activity, actualEventId, AdConstants.TYPE_SPLASH,
            "YOUR_SPLASH_PLACEMENT_ID", "开屏广告");

        if (reportAndRewardEnabled) {
            AdReporter.recordAdRequest(activity, actualEventId, AdConstants.TYPE_SPLASH, "开屏广告");
        }

        final String finalEventId = actualEventId;
        // Single-slot arrays give the anonymous listener mutable state; displayedAtRealtime stays
        // 0 until a present callback sets it.
        final AdInfo[] latestAdInfo = new AdInfo[1];
        final long[] displayedAtRealtime = new long[1];
        WMSplashAd ad = new WMSplashAd(activity, SigmobSdkInitUtil.createSplashAdRequest(
                "YOUR_SPLASH_PLACEMENT_ID",
                userId,
                options
        ));
        // The trace session receives ad-source status events and can query the ad's valid caches.
        ad.setAdSourceStatusListener(trace);
        trace.caches(ad::checkValidAdCaches);
        trace.event("request_start", null);
        ad.setSplashADListener(new WMSplashAdListener() {
            @Override
            public void onSplashAdSuccessPresent(AdInfo adInfo) {
                trace.event("exposure", adInfo);
                // The exposure trace is recorded even after finishing, but the state change and
                // reporting are skipped.
                if (finished.get()) return;
                // Moving to PRESENTED means a later present failure can no longer end the flow,
                // while a close still can.
                loadState.markPresented();
                displayedAtRealtime[0] = SystemClock.elapsedRealtime();
                // Presentation also counts as returning, which cancels the timeout even if no
                // load-success callback arrives.
                onAdReturned.run();
                Log.e(TAG, LOG_PREFIX + "present_success adInfo=" + adInfo);
                latestAdInfo[0] = adInfo;
                // 统计开屏广告展示
                if (reportAndRewardEnabled) {
                    AdIncomeManager.report(activity, adInfo, AdConstants.TYPE_SPLASH, "开屏广告", finalEventId, allowPerk, allowPerkMoney);
                }
            }

            @Override
            public void onSplashAdSuccessLoad(String placementId) {
                trace.event("load_success", null);
                if (finished.get()) return;
                onAdReturned.run();
                Log.e(TAG, LOG_PREFIX + "load_success placementId=" + placementId);
                activity.runOnUiThread(() -> {
                    // claimShow succeeds only from RETURNED, so showAd runs at most once and is
                    // skipped if presentation already moved the state to PRESENTED.
                    if (!finished.get() && !activity.isFinishing() && !activity.isDestroyed() && loadState.claimShow()) {
                        try {
                            ad.showAd(container);
                        } catch (RuntimeException e) {
                            Log.e(TAG, LOG_PREFIX + "show_exception", e);
                            // An exception thrown by showAd is treated like a present failure; the
                            // state is SHOWING here, so the claim succeeds.
                            if (loadState.claimPresentFailure()) {
                                finishOnce.run();
                            }
                        }
                    }
                });
            }

            @Override
            public void onSplashAdFailToLoad(WindMillError error, String placementId) {
                trace.failure("load_failed", error);
                Log.e(TAG, LOG_PREFIX + "加载失败: placementId=" + placementId + ", error=" + error);
                // claimLoadFailure succeeds only from WAITING, so a load error after the ad
                // returned or was shown is ignored.
                if (finished.get() || !loadState.claimLoadFailure()) {
                    Log.e(TAG, LOG_PREFIX + "ignore_late_load_error，广告已返回或已展示");
                    return;
                }
                if (reportAndRewardEnabled) AdReporter.reportAdFail(activity, AdConstants.TYPE_SPLASH);
                // Posted to the UI thread because finishOnce hides the container.
                activity.runOnUiThread(finishOnce);
            }

            @Override
            public void onSplashAdClicked(AdInfo adInfo) {
                // A null adInfo keeps the last known info.
                if (adInfo != null) {
                    latestAdInfo[0] = adInfo;
                }
                // 统计开屏广告点击
                if (reportAndRewardEnabled) {
                    AdReporter.reportClick(activity, finalEventId, AdConstants.TYPE_SPLASH, adInfo, "开屏广告");
                }
            }

            @Override
            public void onSplashClosed(AdInfo adInfo, IWMSplashEyeAd iwmSplashEyeAd) {
                trace.event("close", adInfo);
                if (finished.get()) {
                    return;
                }
                // claimClosed accepts only SHOWING or PRESENTED, so a close reported before showAd
                // was claimed is ignored.
                if (!loadState.claimClosed()) {
                    Log.e(TAG, LOG_PREFIX + "ignore_close_before_show adInfo=" + adInfo);
                    return;
                }
                // displayedMs is -1 when no present callback was seen; for example, presented at
                // 1000 ms and closed at 6000 ms of elapsedRealtime gives 5000.
                long displayedMs = displayedAtRealtime[0] == 0L
                        ? -1L
                        : SystemClock.elapsedRealtime() - displayedAtRealtime[0];
                Log.e(TAG, LOG_PREFIX + "close_callback，进入首页 displayedMs=" + displayedMs + " adInfo=" + adInfo);
                if (adInfo != null) {
                    latestAdInfo[0] = adInfo;
                }
                activity.runOnUiThread(finishOnce);
            }

            @Override
            public void onSplashAdFailToPresent(WindMillError error, String placementId) {
                trace.failure("show_failed", error);
                Log.e(TAG, LOG_PREFIX + "展示失败: placementId=" + placementId + ", error=" + error);
                // Once the state is PRESENTED, a present failure is ignored and only the close
                // callback can end the flow.
                if (finished.get() || !loadState.claimPresentFailure()) {
                    Log.e(TAG, LOG_PREFIX + "ignore_late_present_error，等待正在展示的广告关闭");
                    return;
                }
                if (reportAndRewardEnabled) AdReporter.reportAdFail(activity, AdConstants.TYPE_SPLASH);
                activity.runOnUiThread(finishOnce);
            }

        });

        // Storing the ad before loading lets finishOnce or the destroy observer destroy it even if
        // the load never calls back.
        adRef[0] = ad;
        container.setVisibility(View.VISIBLE);
        Log.e(TAG, LOG_PREFIX + "request_load_only placementId=YOUR_SPLASH_PLACEMENT_ID");
        ad.loadAdOnly();
    }

    private static String getUserId(Activity activity) {
        return getUserId(new UserDataManager(activity));
    }

    /**
     * A null or empty stored id is replaced by a fixed constant, so the request always carries a
     * non-empty user id.
     */
    private static String getUserId(UserDataManager userDataManager) {
        String uid = userDataManager.getUserId();
        return uid == null || uid.isEmpty() ? AdConstants.DEFAULT_USER_ID : uid;
    }
}
