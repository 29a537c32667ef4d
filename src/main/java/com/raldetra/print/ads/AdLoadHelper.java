/*
 * Runs the app's ad flows as static helpers: full-screen reward and interstitial ads, inline
 * banner and native ads placed in a caller's FrameLayout, and a bottom slot that alternates
 * between banner and native. Each flow refreshes the security config and asks AdReporter whether
 * the ad type may be shown, which also supplies perk, money and an event id, then waits for the ad
 * SDK through ensureSdk before building the request. SDK listener callbacks feed an AdTrace
 * session and report failures and clicks. On exposure, valid reward or close, they call
 * completeIncome, which uploads the ad info and credits the returned amount before the caller's
 * RewardCallback runs. An inline load is owned by an InlineAdLoad stored as the container's tag,
 * so a newer load or a detached container silences older callbacks, while alternation counters
 * live in SharedPreferences.
 */
package com.raldetra.print.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.raldetra.print.R;
import com.raldetra.print.SmokeApplication;
import com.raldetra.print.UserDataManager;
import com.raldetra.print.diagnostics.ErrorLogReporter;
import com.raldetra.print.dialogs.SecurityCheckDialogFragment;
import com.raldetra.print.security.SecurityCheckUtil;
import com.raldetra.print.util.IncomeDialogHelper;
import com.raldetra.print.util.PrivacyConsentManager;
import com.raldetra.print.util.SigmobSdkInitUtil;
import com.raldetra.print.util.TodayAdRecords;
import com.raldetra.print.util.TodayCoinManager;
import com.raldetra.print.views.LoadingDialog;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.banner.WMBannerAdListener;
import com.windmill.sdk.banner.WMBannerView;
import com.windmill.sdk.interstitial.WMInterstitialAd;
import com.windmill.sdk.interstitial.WMInterstitialAdListener;
import com.windmill.sdk.models.AdInfo;
import com.windmill.sdk.natives.WMNativeAd;
import com.windmill.sdk.natives.WMNativeAdData;
import com.windmill.sdk.reward.WMRewardAd;
import com.windmill.sdk.reward.WMRewardAdListener;
import com.windmill.sdk.reward.WMRewardInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public class AdLoadHelper {
    private static final String TAG = "AdLoadHelper";
    /**
     * Handler bound to the main looper; the reward grace period, settlement delays, SDK polling,
     * bottom-slot retry and inline timeout are all posted to it, so those steps run on the UI
     * thread and may touch views and toasts directly.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Receives the amount string returned by the upload callback in completeIncome, after today's
     * coins have been added; when an income dialog is shown, the call is handed to the dialog
     * helper instead of being run directly.
     */
    public interface RewardCallback {
        void onReward(String rewardMoney);
    }

    /**
     * All members are static and no state lives in instances; the constructor is protected rather
     * than private, so subclasses remain possible.
     */
    protected AdLoadHelper() {
    }

    /**
     * Shortest overload: no finish and no display callback, and both become no-ops through
     * once(null).
     */
    public static void showReward(Activity activity,
                                  String placementId,
                                  String pageType,
                                  String memo,
                                  RewardCallback callback) {
        showReward(activity, placementId, pageType, memo, callback, null);
    }

    public static void showReward(Activity activity,
                                  String placementId,
                                  String pageType,
                                  String memo,
                                  RewardCallback callback,
                                  Runnable onAdFinished) {
        showReward(activity, placementId, pageType, memo, callback, onAdFinished, null);
    }

    /**
     * Full reward entry point. Both optional runnables are wrapped by once, so the many failure
     * and close paths below may each call them while the caller sees at most one finish and one
     * display. Type code "1" goes to the availability check, and the loader lambda receives the
     * dialog, perk, money and event id that check produced.
     */
    public static void showReward(Activity activity,
                                  String placementId,
                                  String pageType,
                                  String memo,
                                  RewardCallback callback,
                                  Runnable onAdFinished,
                                  Runnable onAdDisplayed) {
        Runnable finish = once(onAdFinished);
        Runnable displayed = once(onAdDisplayed);
        checkAndLoad(activity, AdConstants.TYPE_REWARD, pageType, memo,
                (dialog, perk, money, eventId) -> loadReward(activity, placementId, pageType, memo,
                        dialog, perk, money, eventId, callback, finish, displayed), finish);
    }

    public static void showInterstitial(Activity activity,
                                        String placementId,
                                        String pageType,
                                        String memo,
                                        RewardCallback callback) {
        showInterstitial(activity, placementId, pageType, memo, callback, null);
    }

    public static void showInterstitial(Activity activity,
                                        String placementId,
                                        String pageType,
                                        String memo,
                                        RewardCallback callback,
                                        Runnable onAdFinished) {
        showInterstitial(activity, placementId, pageType, memo, callback, onAdFinished, null);
    }

    /**
     * Same shape as the reward entry point but with type code "3"; the wrapped finish runnable is
     * also handed to checkAndLoad, so refusals, init failures and security rejections end the flow
     * too.
     */
    public static void showInterstitial(Activity activity,
                                        String placementId,
                                        String pageType,
                                        String memo,
                                        RewardCallback callback,
                                        Runnable onAdFinished,
                                        Runnable onAdDisplayed) {
        Runnable finish = once(onAdFinished);
        Runnable displayed = once(onAdDisplayed);
        checkAndLoad(activity, AdConstants.TYPE_INTERSTITIAL, pageType, memo,
                (dialog, perk, money, eventId) -> loadInterstitial(activity, placementId, pageType, memo,
                        dialog, perk, money, eventId, callback, finish, displayed), finish);
    }

    public static void showRewardOrInterstitial(Activity activity,
                                                String rewardPlacementId,
                                                String interstitialPlacementId,
                                                String pageType,
                                                String memo,
                                                RewardCallback callback) {
        showRewardOrInterstitial(activity, rewardPlacementId, interstitialPlacementId, pageType,
                memo, callback, null);
    }

    /**
     * Picks a reward or interstitial ad from a persisted counter that flips between 0 and 1 on
     * each call; only the finish runnable is forwarded, never a display runnable.
     */
    public static void showRewardOrInterstitial(Activity activity,
                                                String rewardPlacementId,
                                                String interstitialPlacementId,
                                                String pageType,
                                                String memo,
                                                RewardCallback callback,
                                                Runnable onAdFinished) {
        // Returns before touching preferences when the activity is null, finishing or destroyed,
        // so the counter does not advance and the finish runnable never runs for an unusable
        // screen.
        if (!canUse(activity)) return;
        // The counter lives in its own preferences file, so it survives restarts and is shared by
        // every call of this method.
        SharedPreferences prefs = activity.getSharedPreferences("lottery_benefit_ad", Context.MODE_PRIVATE);
        int index = prefs.getInt("reward_interstitial_index", 0);
        // The next index is written before the ad is chosen, so a refused or failed ad still uses
        // up its turn. Example: stored 0 shows a reward ad and stores 1; the next call reads 1,
        // shows an interstitial and stores 0.
        prefs.edit().putInt("reward_interstitial_index", (index + 1) % 2).apply();
        if (index % 2 == 0) {
            showReward(activity, rewardPlacementId, pageType, memo, callback, onAdFinished);
        } else {
            showInterstitial(activity, interstitialPlacementId, pageType, memo, callback, onAdFinished);
        }
    }

    /**
     * Reads the same counter without advancing it, telling a caller which type the next
     * showRewardOrInterstitial call will use; a null activity reports "1".
     */
    public static String peekRewardOrInterstitialType(Activity activity) {
        if (activity == null) return AdConstants.TYPE_REWARD;
        SharedPreferences prefs = activity.getSharedPreferences("lottery_benefit_ad", Context.MODE_PRIVATE);
        int index = prefs.getInt("reward_interstitial_index", 0);
        return index % 2 == 0 ? AdConstants.TYPE_REWARD : AdConstants.TYPE_INTERSTITIAL;
    }

    /**
     * Wraps a runnable so only the first call runs it, even when calls race on different threads,
     * because compareAndSet flips the flag atomically. A null runnable yields a harmless no-op,
     * which is why the flows below may call the wrapped finish and display runnables without null
     * checks.
     */
    private static Runnable once(Runnable runnable) {
        AtomicBoolean done = new AtomicBoolean();
        return () -> {
            if (done.compareAndSet(false, true) && runnable != null) runnable.run();
        };
    }

    /**
     * Continuation run once the availability check allows the ad; it receives the loading dialog
     * to dismiss and the perk, money and event id used later for settlement.
     */
    private interface CheckedLoader {
        void load(LoadingDialog dialog, int perk, String money, String eventId);
    }

    /**
     * Shared gate for the full-screen flows. On the UI thread it shows a loading dialog, refreshes
     * the security config, then asks AdReporter whether this type and page may be shown. There are
     * three outcomes: refusal (dismiss, finish, toast), security rejection (dismiss, security
     * dialog, finish), or allowance, where it waits for the SDK and runs the loader. From that
     * point the loader owns dismissing the dialog.
     */
    private static void checkAndLoad(Activity activity,
                                     String adType,
                                     String pageType,
                                     String memo,
                                     CheckedLoader loader,
                                     Runnable onAdFinished) {
        // An unusable activity returns here before any dialog appears, and the finish runnable is
        // not run.
        if (!canUse(activity)) return;
        String userId = getUserId(activity);
        // Everything after this runs on the UI thread because the loading dialog has to be created
        // and shown there.
        run(activity, () -> {
            LoadingDialog dialog = new LoadingDialog(activity);
            dialog.show();
            AdReporter.refreshSecurityConfig(activity, userId, () ->
                    AdReporter.checkAdAvailable(activity, adType, pageType, (allowed, message, perk, money, eventId) ->
                            run(activity, () -> {
                                if (!allowed) {
                                    dialog.dismiss();
                                    onAdFinished.run();
                                    // A null or empty server message falls back to a fixed default
                                    // toast text.
                                    Toast.makeText(activity, message == null || message.isEmpty()
                                            ? "今日该广告次数已用完" : message, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The event id from the check is handed back to AdReporter with
                                // the page-type parameter before loading; the same id later keys
                                // the trace, the request record and settlement.
                                AdReporter.consumeCachedEventId(adType, AdConstants.getPageTypeParam(pageType), eventId);
                                ensureSdk(activity, () -> {
                                    // Any exception thrown while building or requesting the ad is
                                    // reported, closes the dialog and ends the flow, so the
                                    // caller's finish runnable still runs.
                                    try {
                                        loader.load(dialog, perk, money, eventId);
                                    } catch (Exception e) {
                                        ErrorLogReporter.report("ad_error", "interactive_load",
                                                "type=" + adType + ", page=" + pageType, e);
                                        dialog.dismiss();
                                        onAdFinished.run();
                                        Toast.makeText(activity, "广告加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                    }
                                }, () -> {
                                    // Runs when ensureSdk gives up polling without the SDK
                                    // becoming initialized.
                                    dialog.dismiss();
                                    onAdFinished.run();
                                    Toast.makeText(activity, "广告初始化失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                }, 0);
                            }),
                            result -> run(activity, () -> {
                                // Security rejection: the dialog is dismissed first, then the
                                // security dialog is shown, then the flow ends.
                                dialog.dismiss();
                                showSecurityCheckDialog(activity, result);
                                onAdFinished.run();
                            })));
        });
    }

    /**
     * Builds and loads one reward ad for an allowed event. State shared between listener callbacks
     * lives in one-element arrays because anonymous classes may only capture effectively final
     * locals: rewarded holds the policy decision, finished guards the close path, and lastAdInfo
     * keeps the newest non-null ad info for settlement. Settlement happens only after close, and
     * only when the reward was judged valid and some ad info was seen.
     */
    private static void loadReward(Activity activity,
                                   String placementId,
                                   String pageType,
                                   String memo,
                                   LoadingDialog dialog,
                                   int perk,
                                   String money,
                                   String eventId,
                                   RewardCallback callback,
                                   Runnable onAdFinished,
                                   Runnable onAdDisplayed) {
        String userId = getUserId(activity);
        Map<String, Object> options = new HashMap<>();
        options.put("user_id", userId);
        // The user id goes both into the request builder and into the extra options map.
        WMRewardAd ad = new WMRewardAd(activity, SigmobSdkInitUtil.createRewardAdRequest(placementId, userId, options));
        boolean[] rewarded = {false};
        boolean[] finished = {false};
        final AdInfo[] lastAdInfo = {null};
        // A null event id becomes an empty string, so log lines, trace keys and settlement never
        // see null.
        String id = eventId == null ? "" : eventId;
        // One trace session per load; it is also registered as the ad-source status listener, so
        // per-source SDK events land in the same session.
        AdTrace.Session trace = AdTrace.begin(activity, id, AdConstants.TYPE_REWARD, placementId, memo);
        ad.setAdSourceStatusListener(trace);
        ad.setRewardedAdListener(new WMRewardAdListener() {
            @Override
            public void onVideoAdLoadSuccess(String p) {
                trace.event("load_success", ad.getAdInfo());
                run(activity, () -> {
                    // Shows at once when the SDK already reports ready; the show call's return
                    // value is only recorded in the trace.
                    if (ad.isReady()) {
                        dialog.dismiss();
                        trace.event("show_attempt", ad.getAdInfo());
                        trace.detail("show_return", String.valueOf(ad.show(activity, outfitShowOptions())));
                    } else {
                        // 短暂宽限后仍未就绪才按失败处理。
                        MAIN.postDelayed(() -> {
                            if (!canUse(activity)) return;
                            dialog.dismiss();
                            // Second and last readiness check after the grace period. The dialog
                            // is dismissed either way, and an ad that is still not ready is
                            // reported as a failure, destroyed, and ends the flow with a toast.
                            if (ad.isReady()) {
                                trace.event("show_attempt", ad.getAdInfo());
                                trace.detail("show_return", String.valueOf(ad.show(activity, outfitShowOptions())));
                            } else {
                                ErrorLogReporter.ad("reward_not_ready", placementId,
                                        "not ready after load success");
                                AdReporter.reportAdFail(activity, AdConstants.TYPE_REWARD);
                                if (onAdFinished != null) run(activity, onAdFinished);
                                try {
                                    ad.destroy();
                                } catch (Exception ignored) {
                                }
                                Toast.makeText(activity, "广告加载失败", Toast.LENGTH_SHORT).show();
                            }
                        }, 3000L);
                    }
                });
            }

            @Override
            public void onVideoAdLoadError(WindMillError error, String p) {
                // Load failures are traced, reported with the SDK's placement and error, and
                // logged alongside the requested placement id.
                trace.failure("load_failed", error);
                ErrorLogReporter.ad("reward_load", p, error);
                Log.e(TAG, "[GROMORE_LOAD_FAIL] placement_id=" + p
                        + ", request_id=" + placementId
                        + ", error=" + error);
                // Captures SDK state at the moment of failure, pairing with the snapshot taken
                // before the load.
                logGroMoreState("reward_load_fail");
                AdReporter.reportAdFail(activity, AdConstants.TYPE_REWARD);
                // Finish runs straight away while the dialog dismissal and toast are queued
                // separately; both go through run, so neither happens once the activity is gone.
                if (onAdFinished != null) run(activity, onAdFinished);
                run(activity, () -> {
                    dialog.dismiss();
                    Toast.makeText(activity, "广告加载失败", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onVideoAdPlayStart(AdInfo adInfo) {
                // Only a non-null ad info counts as a display and replaces lastAdInfo; the dialog
                // is dismissed either way.
                trace.event("exposure", adInfo);
                if (adInfo != null) onAdDisplayed.run();
                if (adInfo != null) lastAdInfo[0] = adInfo;
                Log.d(TAG, "[AD_REWARD_FLOW] play_start event_id=" + id
                        + ", has_ad_info=" + (adInfo != null));
                dialog.dismiss();
            }

            @Override
            public void onVideoAdPlayEnd(AdInfo adInfo) {
                trace.event("play_end", adInfo);
                if (adInfo != null) lastAdInfo[0] = adInfo;
                Log.d(TAG, "[AD_REWARD_FLOW] play_end event_id=" + id
                        + ", has_ad_info=" + (adInfo != null));
            }

            @Override
            public void onVideoAdClicked(AdInfo adInfo) {
                // Clicks are reported with the possibly null ad info and affect settlement only by
                // refreshing lastAdInfo.
                if (adInfo != null) lastAdInfo[0] = adInfo;
                Log.d(TAG, "[AD_REWARD_FLOW] clicked event_id=" + id
                        + ", has_ad_info=" + (adInfo != null));
                AdReporter.reportClick(activity, id, AdConstants.TYPE_REWARD, adInfo, memo);
            }

            @Override
            public void onVideoAdClosed(AdInfo adInfo) {
                trace.event("close", adInfo);
                dialog.dismiss();
                if (adInfo != null) lastAdInfo[0] = adInfo;
                // The finished flag stops repeated close callbacks from queuing finish again, on
                // top of the once wrapper.
                if (!finished[0] && onAdFinished != null) {
                    finished[0] = true;
                    run(activity, onAdFinished);
                }
                Log.d(TAG, "[AD_REWARD_FLOW] closed event_id=" + id
                        + ", reward_received=" + rewarded[0]
                        + ", has_ad_info=" + (lastAdInfo[0] != null));
                // 关闭后延迟 500 ms 再判断奖励结果并结算。
                MAIN.postDelayed(() -> {
                    // Reads rewarded and lastAdInfo only after the delay, so a reward callback
                    // that arrives within 500 ms of the close is still counted. Both conditions
                    // are required: a valid reward without ad info, or ad info without a valid
                    // reward, is written to the trace as a skipped settlement.
                    AdInfo completionAd = lastAdInfo[0];
                    if (rewarded[0] && completionAd != null) {
                        completeIncome(activity, completionAd, AdConstants.TYPE_REWARD, memo, id, perk, money, callback);
                    } else {
                        trace.detail("settlement_skipped", "reward=" + rewarded[0] + ", ad_info=" + (completionAd != null));
                        Log.e(TAG, "[AD_REWARD_FLOW] skip add event_id=" + id
                                + ", reward_received=" + rewarded[0]
                                + ", has_ad_info=" + (completionAd != null));
                    }
                    try {
                        // The ad is destroyed only after settlement has read the state it needs,
                        // whichever branch ran.
                        ad.destroy();
                    } catch (Exception ignored) {
                    }
                }, 500L);
            }

            @Override
            public void onVideoAdPlayError(WindMillError error, String p) {
                // A play error ends the flow and clears both the reward decision and the ad info,
                // so a later close callback for this ad skips settlement.
                trace.failure("show_failed", error);
                ErrorLogReporter.ad("reward_play", p, error);
                AdReporter.reportAdFail(activity, AdConstants.TYPE_REWARD);
                if (onAdFinished != null) run(activity, onAdFinished);
                dialog.dismiss();
                rewarded[0] = false;
                lastAdInfo[0] = null;
            }

            @Override
            public void onVideoRewarded(AdInfo adInfo, WMRewardInfo info) {
                trace.reward(adInfo, info);
                // The reward counts only if AdRewardPolicy agrees, given the SDK's reward flag,
                // the login state, this device's user id and the user id echoed in the reward
                // info. A later reward callback overwrites the earlier decision.
                rewarded[0] = AdRewardPolicy.valid(info != null && info.isReward(),
                        new UserDataManager(activity).isLoggedIn(),
                        userId,
                        info == null ? null : info.getUser_id());
                trace.detail("reward_decision", String.valueOf(rewarded[0]));
                if (adInfo != null) lastAdInfo[0] = adInfo;
                Log.d(TAG, "[AD_REWARD_FLOW] rewarded event_id=" + id
                        + ", has_ad_info=" + (adInfo != null));
            }
        });
        // Logged-in users must pass the device security check here. A refusal reports the failure,
        // ends the flow and closes the dialog before any request is sent, even though the listener
        // is already attached.
        if (!canRequestInteractiveAd(activity, memo + ".reward")) {
            AdReporter.reportAdFail(activity, AdConstants.TYPE_REWARD);
            if (onAdFinished != null) run(activity, onAdFinished);
            dialog.dismiss();
            return;
        }
        // State snapshot before requesting, pairing with the one taken on load failure.
        logGroMoreState("before_reward_load");
        // The request is recorded against the event id before loadAd; the trace then receives the
        // SDK's cache check and the loadAd return value.
        AdReporter.recordAdRequest(activity, id, AdConstants.TYPE_REWARD, memo);
        trace.caches(ad::checkValidAdCaches);
        trace.event("request_start", null);
        trace.detail("load_return", String.valueOf(ad.loadAd()));
    }

    /**
     * Logs SDK readiness, SDK version and an optional plugin's version at error level, tagged with
     * the caller's stage. Each read sits inside a Throwable catch, so missing classes or SDK
     * errors only change the logged text and never escape into the ad flow. When the SDK cannot be
     * read, the defaults false and "unknown" remain.
     */
    private static void logGroMoreState(String stage) {
        boolean ready = false;
        String version = "unknown";
        try {
            ready = TTAdSdk.isSdkReady();
            if (TTAdSdk.getAdManager() != null) {
                version = TTAdSdk.getAdManager().getSDKVersion();
            }
        } catch (Throwable t) {
            Log.e(TAG, "[GROMORE_STATE] stage=" + stage + ", read_sdk_state_failed", t);
        }
        String pangle;
        try {
            // The plugin host is reached by reflection on a class name, so an absent class only
            // produces a caught exception that is logged by its simple name.
            Class<?> zeusClass = Class.forName("com.bytedance.pangle.Zeus");
            java.lang.reflect.Method getPlugin = zeusClass.getMethod("getPlugin", String.class);
            Object plugin = getPlugin.invoke(null, "com.byted.pangle");
            // A missing plugin and a failed lookup are logged differently: "null" versus "error="
            // plus the exception class name.
            if (plugin == null) {
                pangle = "null";
            } else {
                Object pluginVersion = plugin.getClass().getMethod("getVersion").invoke(plugin);
                pangle = "version=" + pluginVersion;
            }
        } catch (Throwable t) {
            pangle = "error=" + t.getClass().getSimpleName();
        }
        Log.e(TAG, "[GROMORE_STATE] stage=" + stage + ", sdk_ready=" + ready
                + ", sdk_version=" + version
                + ", plugin=" + pangle);
    }

    /**
     * Interstitial counterpart of loadReward, using type code "3". There is no reward gate: any
     * close schedules settlement with the newest ad info, and completed limits this to once per
     * load. A failed ready check right after load success ends the flow at once, with no grace
     * period.
     */
    private static void loadInterstitial(Activity activity,
                                         String placementId,
                                         String pageType,
                                         String memo,
                                         LoadingDialog dialog,
                                         int perk,
                                         String money,
                                         String eventId,
                                         RewardCallback callback,
                                         Runnable onAdFinished,
                                         Runnable onAdDisplayed) {
        String userId = getUserId(activity);
        WMInterstitialAd ad = new WMInterstitialAd(activity, SigmobSdkInitUtil.createInterstitialAdRequest(placementId, userId));
        final AdInfo[] lastAdInfo = {null};
        String id = eventId == null ? "" : eventId;
        AdTrace.Session trace = AdTrace.begin(activity, id, AdConstants.TYPE_INTERSTITIAL, placementId, memo);
        ad.setAdSourceStatusListener(trace);
        // completed guards settlement and finished guards the finish runnable; they are arrays so
        // the listener can change them.
        boolean[] completed = {false};
        boolean[] finished = {false};
        ad.setInterstitialAdListener(new WMInterstitialAdListener() {
            @Override
            public void onInterstitialAdLoadSuccess(String p) {
                trace.event("load_success", ad.getAdInfo());
                run(activity, () -> {
                    dialog.dismiss();
                    // The dialog is dismissed before the readiness check, so it closes whether or
                    // not the ad shows.
                    if (ad.isReady()) {
                        trace.event("show_attempt", ad.getAdInfo());
                        trace.detail("show_return", String.valueOf(ad.show(activity, outfitShowOptions())));
                    } else {
                        ErrorLogReporter.ad("interstitial_not_ready", placementId,
                                "not ready after load success");
                        AdReporter.reportAdFail(activity, AdConstants.TYPE_INTERSTITIAL);
                        if (onAdFinished != null) run(activity, onAdFinished);
                        try {
                            ad.destroy();
                        } catch (Exception ignored) {
                        }
                        Toast.makeText(activity, "广告暂未准备好", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onInterstitialAdLoadError(WindMillError error, String p) {
                trace.failure("load_failed", error);
                ErrorLogReporter.ad("interstitial_load", p, error);
                AdReporter.reportAdFail(activity, AdConstants.TYPE_INTERSTITIAL);
                if (onAdFinished != null) run(activity, onAdFinished);
                run(activity, () -> {
                    dialog.dismiss();
                    Toast.makeText(activity, "广告加载失败", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onInterstitialAdPlayStart(AdInfo adInfo) {
                trace.event("exposure", adInfo);
                if (adInfo != null) onAdDisplayed.run();
                // Unlike the other callbacks, play start stores the ad info even when it is null,
                // replacing any earlier value; close then falls back to its own argument.
                lastAdInfo[0] = adInfo;
                dialog.dismiss();
            }

            @Override
            public void onInterstitialAdPlayEnd(AdInfo adInfo) {
                trace.event("play_end", adInfo);
                if (adInfo != null) lastAdInfo[0] = adInfo;
            }

            @Override
            public void onInterstitialAdClicked(AdInfo adInfo) {
                if (adInfo != null) lastAdInfo[0] = adInfo;
                AdReporter.reportClick(activity, id, AdConstants.TYPE_INTERSTITIAL, adInfo, memo);
            }

            @Override
            public void onInterstitialAdClosed(AdInfo adInfo) {
                trace.event("close", adInfo);
                if (!finished[0] && onAdFinished != null) {
                    finished[0] = true;
                    run(activity, onAdFinished);
                }
                // Prefers the ad info remembered from earlier callbacks and falls back to the
                // close argument. Example: play start gave info A and close gives B, so A is
                // settled; if nothing was stored, B is used. completeIncome returns early when
                // both are null.
                AdInfo completionAd = lastAdInfo[0] == null ? adInfo : lastAdInfo[0];
                // Settlement waits 500 ms on the main handler; the ad info it needs is captured
                // above, so destroying the ad right after posting does not affect it.
                MAIN.postDelayed(() -> {
                    if (!completed[0]) {
                        completed[0] = true;
                        completeIncome(activity, completionAd, AdConstants.TYPE_INTERSTITIAL, memo, id, perk, money, callback);
                    }
                }, 500L);
                try {
                    ad.destroy();
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onInterstitialAdPlayError(WindMillError error, String p) {
                trace.failure("show_failed", error);
                ErrorLogReporter.ad("interstitial_play", p, error);
                AdReporter.reportAdFail(activity, AdConstants.TYPE_INTERSTITIAL);
                if (onAdFinished != null) run(activity, onAdFinished);
                dialog.dismiss();
            }
        });
        // Same logged-in security gate as the reward flow, checked after the listener is attached
        // and before any request.
        if (!canRequestInteractiveAd(activity, memo + ".interstitial")) {
            AdReporter.reportAdFail(activity, AdConstants.TYPE_INTERSTITIAL);
            if (onAdFinished != null) run(activity, onAdFinished);
            dialog.dismiss();
            return;
        }
        AdReporter.recordAdRequest(activity, id, AdConstants.TYPE_INTERSTITIAL, memo);
        trace.caches(ad::checkValidAdCaches);
        trace.event("request_start", null);
        trace.detail("load_return", String.valueOf(ad.loadAd()));
    }

    public static WMBannerView loadBanner(Activity activity,
                                          FrameLayout container,
                                          String placementId,
                                          String memo,
                                          RewardCallback callback) {
        return loadBanner(activity, container, placementId, memo, callback, null);
    }

    public static WMBannerView loadBanner(Activity activity,
                                          FrameLayout container,
                                          String placementId,
                                          String memo,
                                          RewardCallback callback,
                                          Runnable onAdFinished) {
        return loadBanner(activity, container, placementId, memo, callback, onAdFinished, null);
    }

    /**
     * Starts an inline banner load into the caller's container and returns the banner view at
     * once, before any check has run. The InlineAdLoad takes over the container, cancelling any
     * earlier inline load there, shows a loading dialog and arms a 45-second timeout. Its
     * destroyAd points at this banner, so cancel, timeout and failure destroy it. When the
     * activity is unusable or the container is null, it returns null and does nothing.
     */
    public static WMBannerView loadBanner(Activity activity,
                                          FrameLayout container,
                                          String placementId,
                                          String memo,
                                          RewardCallback callback,
                                          Runnable onAdFinished,
                                          Runnable onAdDisplayed) {
        if (!canUse(activity) || container == null) return null;
        // The kind label selects the banner_inline report scene and forms the timeout message.
        InlineAdLoad loading = new InlineAdLoad(activity, container, "横幅", placementId,
                onAdFinished, onAdDisplayed);
        WMBannerView ad = new WMBannerView(activity);
        loading.destroyAd = ad::destroy;
        checkInlineAd(activity, loading, AdConstants.TYPE_BANNER, (dialog, perk, money, eventId) -> {
            try {
                // Any exception while laying out or requesting the banner becomes a reported
                // failure that empties and hides the container.
                loadBannerAfterCheck(activity, container, ad, placementId, memo, perk, money, eventId, callback, loading);
            } catch (Exception e) {
                loading.fail("横幅广告加载失败，请稍后重试", e);
            }
        });
        return ad;
    }

    /**
     * Inline counterpart of checkAndLoad, with the page type fixed to "welfare". Each step is
     * asynchronous, so loading.current() is rechecked after the security refresh, after the
     * availability answer and before the loader runs; a superseded, detached or dead load simply
     * stops. A refusal fails without filing an error report, while an init failure files one. The
     * security branch cancels the load and still runs outcome so the caller learns the flow ended.
     */
    private static void checkInlineAd(Activity activity,
                                      InlineAdLoad loading,
                                      String adType,
                                      CheckedLoader loader) {
        AdReporter.refreshSecurityConfig(activity, getUserId(activity), () -> {
            if (!loading.current()) return;
            AdReporter.checkAdAvailable(activity, adType, "welfare", (allowed, message, perk, money, eventId) ->
                    run(activity, () -> {
                        if (!loading.current()) return;
                        if (!allowed) {
                            loading.fail(message == null || message.isEmpty()
                                    ? "暂时无法观看该广告，请稍后重试" : message, null, false);
                            return;
                        }
                        AdReporter.consumeCachedEventId(adType,
                                AdConstants.getPageTypeParam("welfare"), eventId);
                        ensureSdk(activity, () -> {
                            if (loading.current()) loader.load(loading.dialog, perk, money, eventId);
                        }, () -> loading.fail("广告初始化失败，请稍后重试", null), 0);
                    }), result -> run(activity, () -> {
                if (!loading.current()) return;
                loading.cancel();
                showSecurityCheckDialog(activity, result);
                loading.outcome.run();
            }));
        });
    }

    /**
     * Cancels whatever inline load currently owns the container, found through its tag; a
     * container whose tag is not an InlineAdLoad is left alone. The InlineAdLoad constructor calls
     * this before claiming a container.
     */
    public static void cancelInlineAdLoad(FrameLayout container) {
        if (container != null && container.getTag() instanceof InlineAdLoad) {
            ((InlineAdLoad) container.getTag()).cancel();
        }
    }

    /**
     * Public entry for the bottom slot; it allows one retry with the other ad type after a
     * failure.
     */
    public static void loadBottomRotatingAd(Activity activity,
                                            FrameLayout container,
                                            String bannerPlacementId,
                                            String nativePlacementId,
                                            String memo,
                                            RewardCallback callback) {
        loadBottomRotatingAd(activity, container, bannerPlacementId, nativePlacementId, memo,
                callback, true);
    }

    /**
     * Chooses the bottom slot's ad type from a persisted per-page index: even loads a banner, odd
     * loads a native ad. The index is read inside the security refresh callback. allowFallback is
     * true only on the first attempt, and the retry from onBottomAdFailed passes false, so one
     * public call makes at most two attempts.
     */
    private static void loadBottomRotatingAd(Activity activity,
                                            FrameLayout container,
                                            String bannerPlacementId,
                                            String nativePlacementId,
                                            String memo,
                                            RewardCallback callback,
                                            boolean allowFallback) {
        // Returns without touching the container.
        if (!canUse(activity) || container == null) {
            Log.e(TAG, "底部广告流程终止: activity不可用或容器为空, memo=" + memo);
            return;
        }
        String userId = getUserId(activity);
        Log.e(TAG, "底部广告流程开始: page=" + bottomPageType(bannerPlacementId, nativePlacementId)
                + ", memo=" + memo
                + ", retryNextType=" + allowFallback);
        AdReporter.refreshSecurityConfig(activity, userId, () -> {
            SharedPreferences prefs = activity.getSharedPreferences("bottom_ad_rotate", Context.MODE_PRIVATE);
            // The key is "index_" plus the page name, so the withdraw and welfare pages rotate
            // independently.
            int index = prefs.getInt(bottomRotateKey(bannerPlacementId, nativePlacementId), 0);
            Log.e(TAG, "底部广告选择类型: page=" + bottomPageType(bannerPlacementId, nativePlacementId)
                    + ", type=" + (index % 2 == 0 ? "banner" : "native")
                    + ", index=" + index);
            if (index % 2 == 0) {
                loadBottomBanner(activity, container, bannerPlacementId, nativePlacementId, memo, callback, allowFallback);
            } else {
                loadBottomNative(activity, container, bannerPlacementId, nativePlacementId, memo, callback, allowFallback);
            }
        });
    }

    /**
     * Flips the page's index between 0 and 1. It runs on each successful attach and on each
     * failure, so the next call or retry uses the other type. Example: index 0 and the banner
     * fails, so the index becomes 1 and the retry loads native; if native then renders, it flips
     * back to 0.
     */
    private static void moveToNextBottomAd(Activity activity, String bannerPlacementId, String nativePlacementId) {
        SharedPreferences prefs = activity.getSharedPreferences("bottom_ad_rotate", Context.MODE_PRIVATE);
        String key = bottomRotateKey(bannerPlacementId, nativePlacementId);
        int next = prefs.getInt(key, 0);
        prefs.edit().putInt(key, (next + 1) % 2).apply();
    }

    private static String bottomRotateKey(String bannerPlacementId, String nativePlacementId) {
        return "index_" + bottomPageType(bannerPlacementId, nativePlacementId);
    }

    /**
     * Maps the placement pair to a page name: either of two fixed placement ids gives "withdraw",
     * anything else, including null ids, gives "welfare". The name selects the rotation key, the
     * container height and the banner request's last argument.
     */
    private static String bottomPageType(String bannerPlacementId, String nativePlacementId) {
        return "4324471547284997".equals(bannerPlacementId)
                || "4363929296711578".equals(nativePlacementId)
                ? "withdraw" : "welfare";
    }

    /**
     * Converts dp to pixels, rounding to nearest: 70 dp at density 2.75 is 192.5 + 0.5, truncated
     * to 193 px. A container without layout params is left unchanged.
     */
    private static void setContainerHeight(FrameLayout container, int dp) {
        ViewGroup.LayoutParams params = container.getLayoutParams();
        if (params == null) return;
        float density = container.getResources().getDisplayMetrics().density;
        params.height = (int) (dp * density + 0.5f);
        container.setLayoutParams(params);
    }

    /**
     * Common failure path for the bottom slot. The container is emptied, made transparent and
     * hidden when no retry will follow or when it holds nothing; with a retry pending and children
     * present, what is shown stays visible. The index always advances, and the retry runs after
     * 200 ms with allowFallback false, only while the activity is usable.
     */
    private static void onBottomAdFailed(Activity activity,
                                         FrameLayout container,
                                         String bannerPlacementId,
                                         String nativePlacementId,
                                         String memo,
                                         RewardCallback callback,
                                         boolean allowFallback) {
        Log.e(TAG, "底部广告失败处理: page=" + bottomPageType(bannerPlacementId, nativePlacementId)
                + ", memo=" + memo
                + ", retryNextType=" + allowFallback);
        if (!allowFallback || container.getChildCount() == 0) {
            container.removeAllViews();
            container.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            container.setVisibility(View.GONE);
        }
        moveToNextBottomAd(activity, bannerPlacementId, nativePlacementId);
        if (allowFallback && canUse(activity)) {
            MAIN.postDelayed(() -> loadBottomRotatingAd(
                    activity, container, bannerPlacementId, nativePlacementId, memo, callback, false), 200L);
        }
    }

    /**
     * Loads a banner into the bottom slot. The banner is created before the availability check so
     * the refusal path can destroy it. After allowance and SDK readiness, the container is sized,
     * turned white and given the banner before the request goes out; on success the banner becomes
     * the only child and is made visible. Closing removes and destroys the banner and hides an
     * empty container.
     */
    private static void loadBottomBanner(Activity activity,
                                         FrameLayout container,
                                         String bannerPlacementId,
                                         String nativePlacementId,
                                         String memo,
                                         RewardCallback callback,
                                         boolean allowFallback) {
        String pageType = bottomPageType(bannerPlacementId, nativePlacementId);
        WMBannerView banner = new WMBannerView(activity);
        AdReporter.checkAdAvailable(activity, AdConstants.TYPE_BANNER, pageType, (allowed, message, perk, money, eventId) ->
                run(activity, () -> {
                    // Both the server allowance and the local ad-request check must pass; either
                    // refusal counts as a failure and may trigger the fallback to native.
                    if (!allowed || !SecurityCheckUtil.canRequestAd(activity, memo + ".bottomBanner")) {
                        Log.e(TAG, "底部Banner前置检查未通过: page=" + pageType
                                + ", allowed=" + allowed
                                + ", message=" + message);
                        AdReporter.reportAdFail(activity, AdConstants.TYPE_BANNER);
                        try {
                            banner.destroy();
                        } catch (Exception ignored) {
                        }
                        onBottomAdFailed(activity, container, bannerPlacementId, nativePlacementId, memo, callback, allowFallback);
                        return;
                    }
                    AdReporter.consumeCachedEventId(AdConstants.TYPE_BANNER, AdConstants.getPageTypeParam(pageType), eventId);
                    // Uses the two-argument ensureSdk, whose failure only shows a toast; the
                    // slot's failure path is not taken in that case.
                    ensureSdk(activity, () -> {
                    // 福利页容器高 70dp，提现页 90dp。
                    boolean withdraw = "withdraw".equals(pageType);
                    setContainerHeight(container, withdraw ? 90 : 70);
                    container.setBackgroundColor(android.graphics.Color.WHITE);
                    container.addView(banner, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));

                    String userId = getUserId(activity);
                    String id = eventId == null ? "" : eventId;
                    boolean[] done = new boolean[]{false};
                    AdTrace.Session trace = AdTrace.begin(activity, id, AdConstants.TYPE_BANNER, bannerPlacementId, memo);
                    banner.setAdSourceStatusListener(trace);
                    banner.setAdListener(new WMBannerAdListener() {
                        @Override
                        public void onAdLoadSuccess(String placementId) {
                            trace.event("load_success", null);
                            Log.e(TAG, "底部Banner加载成功: page=" + pageType + ", placementId=" + placementId);
                            // Success replaces everything in the container, including anything
                            // kept during a fallback, with this banner at full size.
                            container.removeAllViews();
                            container.addView(banner, new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT));
                            container.setVisibility(View.VISIBLE);
                            // 加载成功后切换到下一种底部广告类型。
                            moveToNextBottomAd(activity, bannerPlacementId, nativePlacementId);
                        }

                        @Override
                        public void onAdLoadError(WindMillError error, String placementId) {
                            trace.failure("load_failed", error);
                            ErrorLogReporter.ad("banner_load", placementId, error);
                            Log.e(TAG, "底部Banner加载失败: page=" + pageType
                                    + ", placementId=" + placementId
                                    + ", error=" + error);
                            AdReporter.reportAdFail(activity, AdConstants.TYPE_BANNER);
                            try {
                                banner.destroy();
                            } catch (Exception ignored) {
                            }
                            // The banner is removed after it is destroyed, so the child count
                            // check in onBottomAdFailed sees an empty container and hides it.
                            container.removeView(banner);
                            onBottomAdFailed(activity, container, bannerPlacementId, nativePlacementId, memo, callback, allowFallback);
                        }

                        @Override
                        public void onAdShown(AdInfo adInfo) {
                            trace.event("exposure", adInfo);
                            Log.e(TAG, "底部Banner展示: page=" + pageType + ", adInfo=" + adInfo);
                            // done stops later shown callbacks for the same banner from crediting
                            // income again.
                            if (!done[0]) {
                                done[0] = true;
                                completeIncome(activity, adInfo, AdConstants.TYPE_BANNER, memo, id, perk, money, callback);
                            }
                        }

                        @Override
                        public void onAdClicked(AdInfo adInfo) {
                            Log.e(TAG, "底部Banner点击: page=" + pageType + ", adInfo=" + adInfo);
                            AdReporter.reportClick(activity, id, AdConstants.TYPE_BANNER, adInfo, memo);
                        }

                        @Override
                        public void onAdClosed(AdInfo adInfo) {
                            trace.event("close", adInfo);
                            try {
                                banner.destroy();
                            } catch (Exception ignored) {
                            }
                            container.removeView(banner);
                            // The slot is hidden only when nothing else remains in it.
                            if (container.getChildCount() == 0) {
                                container.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAdAutoRefreshed(AdInfo adInfo) {
                            trace.event("auto_refresh", adInfo);
                        }

                        @Override
                        public void onAdAutoRefreshFail(WindMillError error, String placementId) {
                            trace.failure("auto_refresh_failed", error);
                            ErrorLogReporter.ad("banner_refresh", placementId, error);
                        }
                    });
                    banner.setAutoAnimation(true);
                    AdReporter.recordAdRequest(activity, id, AdConstants.TYPE_BANNER, memo);
                    trace.caches(banner::checkValidAdCaches);
                    trace.event("request_start", null);
                    // Requests a 360 by 50 banner; the last argument is 1 on the withdraw page and
                    // 3 otherwise and goes straight to the request builder.
                    banner.loadAd(SigmobSdkInitUtil.createBannerRequest(bannerPlacementId, userId, 360, 50, withdraw ? 1 : 3));
                    });
                }));
    }

    /**
     * Native counterpart for the bottom slot. The created ad is stored in holder so the
     * load-success callback can pass it to showBottomNative. No view is added until presentation,
     * so a failure before then leaves the container to onBottomAdFailed. The trace is begun under
     * the id showBottomNative reads, null turned into an empty string; the request record gets the
     * raw event id.
     */
    private static void loadBottomNative(Activity activity,
                                         FrameLayout container,
                                         String bannerPlacementId,
                                         String nativePlacementId,
                                         String memo,
                                         RewardCallback callback,
                                         boolean allowFallback) {
        String pageType = bottomPageType(bannerPlacementId, nativePlacementId);
        WMNativeAd[] holder = new WMNativeAd[1];
        AdReporter.checkAdAvailable(activity, AdConstants.TYPE_NATIVE, pageType, (allowed, message, perk, money, eventId) ->
                run(activity, () -> {
                    // Same double gate as the bottom banner; a refusal reports type "5" and may
                    // fall back to a banner.
                    if (!allowed || !SecurityCheckUtil.canRequestAd(activity, memo + ".bottomNative")) {
                        Log.e(TAG, "底部Native前置检查未通过: page=" + pageType
                                + ", allowed=" + allowed
                                + ", message=" + message);
                        AdReporter.reportAdFail(activity, AdConstants.TYPE_NATIVE);
                        onBottomAdFailed(activity, container, bannerPlacementId, nativePlacementId, memo, callback, allowFallback);
                        return;
                    }
                    AdReporter.consumeCachedEventId(AdConstants.TYPE_NATIVE, AdConstants.getPageTypeParam(pageType), eventId);
                    ensureSdk(activity, () -> {
                    WMNativeAd nativeAd = new WMNativeAd(activity, SigmobSdkInitUtil.createNativeAdRequest(nativePlacementId, getUserId(activity)));
                    holder[0] = nativeAd;
                    AdTrace.Session trace = AdTrace.begin(activity, eventId == null ? "" : eventId, AdConstants.TYPE_NATIVE, nativePlacementId, memo);
                    nativeAd.setAdSourceStatusListener(trace);
                    AdReporter.recordAdRequest(activity, eventId, AdConstants.TYPE_NATIVE, memo);
                    trace.caches(nativeAd::checkValidAdCaches);
                    trace.event("request_start", null);
                    boolean loaded = nativeAd.loadAd(new WMNativeAd.NativeAdLoadListener() {
                        @Override
                        public void onFeedAdLoad(String placementId) {
                            trace.event("load_success", nativeAd.getAdInfo());
                            Log.e(TAG, "底部Native加载成功: page=" + pageType + ", placementId=" + placementId);
                            // Presentation moves to the UI thread because it adds views.
                            run(activity, () -> showBottomNative(activity, container, holder[0], bannerPlacementId, nativePlacementId, memo, perk, money, eventId, callback, allowFallback));
                        }

                        @Override
                        public void onError(WindMillError error, String placementId) {
                            trace.failure("load_failed", error);
                            ErrorLogReporter.ad("native_load", placementId, error);
                            Log.e(TAG, "底部Native加载失败: page=" + pageType
                                    + ", placementId=" + placementId
                                    + ", error=" + error);
                            AdReporter.reportAdFail(activity, AdConstants.TYPE_NATIVE);
                            try {
                                nativeAd.destroy();
                            } catch (Exception ignored) {
                            }
                            // Load errors destroy the native ad and take the common bottom failure
                            // path, which may retry with a banner.
                            onBottomAdFailed(activity, container, bannerPlacementId, nativePlacementId, memo, callback, allowFallback);
                        }
                    });
                    trace.detail("load_return", String.valueOf(loaded));
                    });
                }));
    }

    /**
     * Shows the first data item of a loaded bottom native ad. A null ad or an empty data list
     * fails the slot; only the empty-list case also reports an ad failure. Express data is
     * rendered and attached in onADRenderSuccess, otherwise a view from getExpressAdView is
     * attached at once. Either attach path advances the rotation index, and the first exposure
     * credits income once.
     */
    private static void showBottomNative(Activity activity,
                                         FrameLayout container,
                                         WMNativeAd nativeAd,
                                         String bannerPlacementId,
                                         String nativePlacementId,
                                         String memo,
                                         int perk,
                                         String money,
                                         String eventId,
                                         RewardCallback callback,
                                         boolean allowFallback) {
        if (nativeAd == null) {
            ErrorLogReporter.ad("native_present", nativePlacementId,
                    "底部Native展示失败: nativeAd为空");
            Log.e(TAG, "底部Native展示失败: nativeAd为空, memo=" + memo);
            onBottomAdFailed(activity, container, bannerPlacementId, nativePlacementId, memo, callback, allowFallback);
            return;
        }
        List<WMNativeAdData> list = nativeAd.getNativeADDataList();
        if (list == null || list.isEmpty()) {
            ErrorLogReporter.ad("native_present", nativePlacementId,
                    "底部Native展示失败: 广告数据为空");
            Log.e(TAG, "底部Native展示失败: 广告数据为空, memo=" + memo);
            AdReporter.reportAdFail(activity, AdConstants.TYPE_NATIVE);
            try {
                nativeAd.destroy();
            } catch (Exception ignored) {
            }
            onBottomAdFailed(activity, container, bannerPlacementId, nativePlacementId, memo, callback, allowFallback);
            return;
        }

        // Only the first item is used; other items in the list are ignored.
        WMNativeAdData data = list.get(0);
        String id = eventId == null ? "" : eventId;
        boolean[] done = new boolean[]{false};
        data.setInteractionListener(new WMNativeAdData.NativeAdInteractionListener() {
            @Override
            public void onADExposed(AdInfo adInfo) {
                // No session object reaches this method, so tracing goes through AdTrace's static
                // calls keyed by event id.
                AdTrace.event(id, "exposure", adInfo);
                Log.e(TAG, "底部Native曝光: memo=" + memo + ", adInfo=" + adInfo);
                if (!done[0]) {
                    done[0] = true;
                    completeIncome(activity, adInfo, AdConstants.TYPE_NATIVE, memo, id, perk, money, callback);
                }
            }

            @Override
            public void onADClicked(AdInfo adInfo) {
                Log.e(TAG, "底部Native点击: memo=" + memo + ", adInfo=" + adInfo);
                AdReporter.reportClick(activity, id, AdConstants.TYPE_NATIVE, adInfo, memo);
            }

            @Override
            public void onADRenderSuccess(AdInfo adInfo, View view, float width, float height) {
                AdTrace.event(id, "render_success", adInfo);
                Log.e(TAG, "底部Native渲染成功: memo=" + memo + ", width=" + width + ", height=" + height);
                // Passes the rendered size so the container height can follow it; rotation
                // advances only after the view is attached.
                addBottomNativeView(container, nativeAd, view, width, height);
                moveToNextBottomAd(activity, bannerPlacementId, nativePlacementId);
            }

            @Override
            public void onADError(AdInfo adInfo, WindMillError error) {
                AdTrace.failure(id, "render_failed", error);
                ErrorLogReporter.ad("native_render", nativePlacementId, error);
                Log.e(TAG, "底部Native渲染失败: memo=" + memo + ", error=" + error);
                AdReporter.reportAdFail(activity, AdConstants.TYPE_NATIVE);
                try {
                    nativeAd.destroy();
                } catch (Exception ignored) {
                }
                onBottomAdFailed(activity, container, bannerPlacementId, nativePlacementId, memo, callback, allowFallback);
            }
        });

        // Express data renders asynchronously and attaches in onADRenderSuccess; a ready view is
        // attached immediately; neither case fails the slot.
        if (data.isExpressAd()) {
            data.render();
        } else if (data.getExpressAdView() != null) {
            addBottomNativeView(container, nativeAd, data.getExpressAdView());
            moveToNextBottomAd(activity, bannerPlacementId, nativePlacementId);
        } else {
            ErrorLogReporter.ad("native_present", nativePlacementId,
                    "底部Native展示失败: 非模板广告且无可用视图");
            Log.e(TAG, "底部Native展示失败: 非模板广告且无可用视图, memo=" + memo);
            AdReporter.reportAdFail(activity, AdConstants.TYPE_NATIVE);
            try {
                nativeAd.destroy();
            } catch (Exception ignored) {
            }
            onBottomAdFailed(activity, container, bannerPlacementId, nativePlacementId, memo, callback, allowFallback);
        }
    }

    /**
     * Attaches a view with no known render size; zero sizes make the height come from the view's
     * own measurements.
     */
    private static void addBottomNativeView(FrameLayout container, WMNativeAd nativeAd, View view) {
        addBottomNativeView(container, nativeAd, view, 0f, 0f);
    }

    /**
     * Places the native view with adaptive height and overlays a 36 dp close button at the top
     * right with a 4 dp margin; at density 3 that is 108 px with a 12 px margin. The button
     * destroys the native ad and empties and hides the slot. A null view only hides the container.
     * bringToFront raises the container above its siblings before layout is requested.
     */
    private static void addBottomNativeView(FrameLayout container,
                                            WMNativeAd nativeAd,
                                            View view,
                                            float rawWidth,
                                            float rawHeight) {
        if (view == null) {
            container.setVisibility(View.GONE);
            return;
        }
        attachAdaptiveNativeView(container, view, rawWidth, rawHeight);

        TextView close = new TextView(container.getContext());
        close.setText("×");
        close.setTextColor(android.graphics.Color.WHITE);
        close.setTextSize(16);
        close.setGravity(Gravity.CENTER);
        close.setBackgroundColor(0x99000000);
        close.setOnClickListener(v -> {
            try {
                nativeAd.destroy();
            } catch (Exception ignored) {
            }
            container.removeAllViews();
            container.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            container.setVisibility(View.GONE);
        });
        int size = (int) (36 * container.getResources().getDisplayMetrics().density);
        int margin = (int) (4 * container.getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT);
        closeParams.topMargin = margin;
        closeParams.rightMargin = margin;
        container.addView(close, closeParams);
        container.bringToFront();
        container.setVisibility(View.VISIBLE);
        requestNativeLayout(container, view);
    }

    /**
     * Lays out and requests the inline banner once the check has passed. The container is emptied
     * and given the banner at a fixed 50 dp height plus a 24 dp close button. The trace is stored
     * on loading so cancel and fail can write to it. The requested width in dp follows the
     * container's inner width.
     */
    private static void loadBannerAfterCheck(Activity activity,
                                             FrameLayout container,
                                             WMBannerView banner,
                                             String placementId,
                                             String memo,
                                             int perk,
                                             String money,
                                             String eventId,
                                             RewardCallback callback,
                                             InlineAdLoad loading) {
        container.removeAllViews();
        // Math.round converts 50 dp to pixels: 137.5 at density 2.75 becomes 138.
        int adHeight = Math.round(50 * container.getResources().getDisplayMetrics().density);
        container.addView(banner, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, adHeight));
        TextView close = new TextView(activity);
        close.setText("×");
        close.setContentDescription("关闭广告");
        close.setTextColor(0xFFFFFFFF);
        close.setTextSize(16);
        close.setIncludeFontPadding(false);
        close.setGravity(Gravity.CENTER);
        close.setBackgroundResource(R.drawable.bg_welfare_banner_close);
        close.setOnClickListener(v -> {
            // A close button left from a superseded load does nothing. outcome runs before cancel,
            // and cancel destroys the banner through destroyAd and clears the tag, so later
            // callbacks see current() as false.
            if (!loading.current()) return;
            loading.outcome.run();
            loading.cancel();
            container.removeAllViews();
            container.setVisibility(View.GONE);
        });
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                Math.round(24 * container.getResources().getDisplayMetrics().density),
                Math.round(24 * container.getResources().getDisplayMetrics().density),
                Gravity.TOP | Gravity.RIGHT);
        // Negative margins equal to the container's padding push the button into the padded
        // corner, placing it at the container's outer edge.
        closeParams.topMargin = -container.getPaddingTop();
        closeParams.rightMargin = -container.getPaddingRight();
        container.addView(close, closeParams);

        String userId = getUserId(activity);
        String id = eventId == null ? "" : eventId;
        boolean[] done = new boolean[]{false};
        AdTrace.Session trace = AdTrace.begin(activity, id, AdConstants.TYPE_BANNER, placementId, memo);
        loading.trace = trace;
        banner.setAdSourceStatusListener(trace);
        banner.setAdListener(new WMBannerAdListener() {
            @Override
            public void onAdLoadSuccess(String placementId) {
                trace.event("load_success", null);
                // Success only raises and shows the container and dismisses the dialog; the
                // 45-second timeout stays armed until the shown callback reaches displayed.
                run(activity, () -> {
                    if (!loading.current()) return;
                    container.bringToFront();
                    container.setVisibility(View.VISIBLE);
                    loading.ready();
                });
            }

            @Override
            public void onAdLoadError(WindMillError error, String placementId) {
                trace.failure("load_failed", error);
                // The trace records every failure, but reporting and clean-up happen only for a
                // load that still owns the container.
                if (!loading.current()) return;
                AdReporter.reportAdFail(activity, AdConstants.TYPE_BANNER);
                loading.fail("横幅广告加载失败，请稍后重试", new IllegalStateException(String.valueOf(error)));
            }

            @Override
            public void onAdShown(AdInfo adInfo) {
                trace.event("exposure", adInfo);
                // displayed stops the timeout, dismisses the dialog and runs outcome; crediting
                // here additionally needs a current load and the first shown callback.
                loading.displayed(adInfo);
                if ((!loading.current() || done[0])) return;
                done[0] = true;
                completeIncome(activity, adInfo, AdConstants.TYPE_BANNER, memo, id, perk, money, callback);
            }

            @Override
            public void onAdClicked(AdInfo adInfo) {
                // Clicks after the load lost ownership are only traced, not reported.
                if (loading.current()) AdReporter.reportClick(activity, id, AdConstants.TYPE_BANNER, adInfo, memo);
                else AdTrace.event(id, "click", adInfo);
            }

            @Override
            public void onAdClosed(AdInfo adInfo) {
                trace.event("close", adInfo);
                // An ad-side close cancels the load, which destroys the banner, and hides the
                // container without removing its views.
                run(activity, () -> {
                    if (!loading.current()) return;
                    loading.cancel();
                    container.setVisibility(View.GONE);
                });
            }

            @Override
            public void onAdAutoRefreshed(AdInfo adInfo) {
                trace.event("auto_refresh", adInfo);
            }

            @Override
            public void onAdAutoRefreshFail(WindMillError error, String placementId) {
                trace.failure("auto_refresh_failed", error);
                ErrorLogReporter.ad("banner_refresh", placementId, error);
            }
        });
        banner.setAutoAnimation(true);
        // Falls back to the screen width when the container has not been laid out yet. Example:
        // 1080 px wide, 24 px padding on each side, density 3 gives (1080 - 48) / 3 = 344 dp.
        // Math.max keeps the requested width at least 1.
        int screenWidth = container.getWidth() > 0 ? container.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        int containerWidth = screenWidth - container.getPaddingLeft() - container.getPaddingRight();
        int width = Math.round(containerWidth / container.getResources().getDisplayMetrics().density);
        AdReporter.recordAdRequest(activity, id, AdConstants.TYPE_BANNER, memo);
        trace.caches(banner::checkValidAdCaches);
        trace.event("request_start", null);
        banner.loadAd(SigmobSdkInitUtil.createBannerRequest(placementId, userId, Math.max(width, 1), 50, 1));
    }

    /**
     * Returns the ad the consumer receives before the call returns, as loadBanner returns its
     * banner; null when the activity is unusable or the container is null.
     */
    public static WMNativeAd loadNative(Activity activity,
                                        FrameLayout container,
                                        String placementId,
                                        String memo,
                                        RewardCallback callback) {
        WMNativeAd[] holder = new WMNativeAd[1];
        loadNative(activity, container, placementId, memo, callback, ad -> holder[0] = ad);
        return holder[0];
    }

    public static void loadNative(Activity activity,
                                  FrameLayout container,
                                  String placementId,
                                  String memo,
                                  RewardCallback callback,
                                  Consumer<WMNativeAd> holder) {
        loadNative(activity, container, placementId, memo, callback, holder, null);
    }

    public static void loadNative(Activity activity,
                                  FrameLayout container,
                                  String placementId,
                                  String memo,
                                  RewardCallback callback,
                                  Consumer<WMNativeAd> holder,
                                  Runnable onAdFinished) {
        loadNative(activity, container, placementId, memo, callback, holder, onAdFinished, null);
    }

    /**
     * Inline native load. Like loadBanner it creates the ad, ties its destroy hook to the
     * InlineAdLoad and hands the ad to the caller's consumer before the inline check. After the
     * check it ties the trace and confirms the load is still current before requesting. Load
     * success moves presentation to the UI thread through showNative, and errors after losing
     * ownership are only traced. Any exception during setup after the check fails the load with
     * an error report.
     */
    public static void loadNative(Activity activity,
                                  FrameLayout container,
                                  String placementId,
                                  String memo,
                                  RewardCallback callback,
                                  Consumer<WMNativeAd> holder,
                                  Runnable onAdFinished,
                                  Runnable onAdDisplayed) {
        if (!canUse(activity) || container == null) return;
        // The kind label forms the timeout message and selects the native_inline report scene.
        InlineAdLoad loading = new InlineAdLoad(activity, container, "原生", placementId,
                onAdFinished, onAdDisplayed);
        WMNativeAd ad = new WMNativeAd(activity, SigmobSdkInitUtil.createNativeAdRequest(placementId, getUserId(activity)));
        loading.destroyAd = ad::destroy;
        // The consumer is called before the check, so it runs even for a load that stops later.
        holder.accept(ad);
        checkInlineAd(activity, loading, AdConstants.TYPE_NATIVE, (dialog, perk, money, eventId) -> {
            try {
                AdTrace.Session trace = AdTrace.begin(activity, eventId, AdConstants.TYPE_NATIVE, placementId, memo);
                loading.trace = trace;
                ad.setAdSourceStatusListener(trace);
                if (!loading.current()) return;
                AdReporter.recordAdRequest(activity, eventId, AdConstants.TYPE_NATIVE, memo);
                trace.caches(ad::checkValidAdCaches);
                trace.event("request_start", null);
                trace.detail("load_return", String.valueOf(ad.loadAd(new WMNativeAd.NativeAdLoadListener() {
                    @Override
                    public void onFeedAdLoad(String placementId) {
                        trace.event("load_success", ad.getAdInfo());
                        run(activity, () -> {
                            if (!loading.current()) return;
                            try {
                                showNative(activity, container, ad, memo, perk, money, eventId, callback, loading);
                            } catch (Exception e) {
                                loading.fail("原生广告展示失败，请稍后重试", e);
                            }
                        });
                    }

                    @Override
                    public void onError(WindMillError error, String placementId) {
                        trace.failure("load_failed", error);
                        if (!loading.current()) return;
                        AdReporter.reportAdFail(activity, AdConstants.TYPE_NATIVE);
                        loading.fail("原生广告加载失败，请稍后重试", new IllegalStateException(String.valueOf(error)));
                    }
                })));
            } catch (Exception e) {
                loading.fail("原生广告加载失败，请稍后重试", e);
            }
        });
    }

    /**
     * Inline counterpart of showBottomNative. Missing data or a null first item fails the load
     * with a report. Exposure runs displayed and credits income once for a current load. Render
     * success attaches the view and dismisses the dialog, while a null rendered view fails;
     * non-express data with a ready view is attached immediately.
     */
    private static void showNative(Activity activity,
                                   FrameLayout container,
                                   WMNativeAd ad,
                                   String memo,
                                   int perk,
                                   String money,
                                   String eventId,
                                   RewardCallback callback,
                                   InlineAdLoad loading) {
        List<WMNativeAdData> list = ad.getNativeADDataList();
        if (list == null || list.isEmpty()) {
            AdReporter.reportAdFail(activity, AdConstants.TYPE_NATIVE);
            loading.fail("暂无可展示的原生广告，请稍后重试", null);
            return;
        }
        WMNativeAdData data = list.get(0);
        if (data == null) {
            AdReporter.reportAdFail(activity, AdConstants.TYPE_NATIVE);
            loading.fail("暂无可展示的原生广告，请稍后重试", null);
            return;
        }
        String id = eventId == null ? "" : eventId;
        boolean[] done = new boolean[]{false};
        data.setInteractionListener(new WMNativeAdData.NativeAdInteractionListener() {
            @Override
            public void onADExposed(AdInfo adInfo) {
                AdTrace.event(id, "exposure", adInfo);
                loading.displayed(adInfo);
                if ((!loading.current() || done[0])) return;
                done[0] = true;
                completeIncome(activity, adInfo, AdConstants.TYPE_NATIVE, memo, id, perk, money, callback);
            }

            @Override
            public void onADClicked(AdInfo adInfo) {
                if (loading.current()) AdReporter.reportClick(activity, id, AdConstants.TYPE_NATIVE, adInfo, memo);
                else AdTrace.event(id, "click", adInfo);
            }

            @Override
            public void onADRenderSuccess(AdInfo adInfo, View view, float width, float height) {
                AdTrace.event(id, "render_success", adInfo);
                run(activity, () -> {
                    if (!loading.current()) return;
                    if (view == null) {
                        loading.fail("原生广告展示失败，请稍后重试", null);
                        return;
                    }
                    addNativeView(container, view, width, height);
                    loading.ready();
                });
            }

            @Override
            public void onADError(AdInfo adInfo, WindMillError error) {
                AdTrace.failure(id, "render_failed", error);
                if (!loading.current()) return;
                AdReporter.reportAdFail(activity, AdConstants.TYPE_NATIVE);
                loading.fail("原生广告渲染失败，请稍后重试", new IllegalStateException(String.valueOf(error)));
            }
        });
        if (data.isExpressAd()) {
            data.render();
        } else if (data.getExpressAdView() != null) {
            addNativeView(container, data.getExpressAdView());
            loading.ready();
        } else {
            loading.fail("原生广告暂无可展示内容，请稍后重试", null);
        }
    }

    private static void addNativeView(FrameLayout container, View ad) {
        addNativeView(container, ad, 0f, 0f);
    }

    /**
     * Like addBottomNativeView, but with a 28 dp close button whose click ends the owning
     * InlineAdLoad, if the container still carries one, before emptying and hiding the container.
     */
    private static void addNativeView(FrameLayout container,
                                      View ad,
                                      float rawWidth,
                                      float rawHeight) {
        if (ad == null) { container.setVisibility(View.GONE); return; }
        attachAdaptiveNativeView(container, ad, rawWidth, rawHeight);
        TextView close = new TextView(container.getContext());
        close.setText("×");
        close.setTextColor(android.graphics.Color.WHITE);
        close.setTextSize(16);
        close.setGravity(Gravity.CENTER);
        close.setBackgroundColor(0x99000000);
        close.setContentDescription("关闭广告");
        close.setOnClickListener(v -> {
            // The owner is looked up at click time rather than captured, so the button acts on
            // whichever load holds the container at that moment.
            if (container.getTag() instanceof InlineAdLoad) {
                InlineAdLoad loading = (InlineAdLoad) container.getTag();
                loading.outcome.run();
                loading.cancel();
            }
            container.removeAllViews();
            container.setVisibility(View.GONE);
        });
        int size = (int) (28 * container.getResources().getDisplayMetrics().density);
        int margin = (int) (4 * container.getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT);
        params.topMargin = margin;
        params.rightMargin = margin;
        container.addView(close, params);
        container.bringToFront();
        container.setVisibility(View.VISIBLE);
        requestNativeLayout(container, ad);
    }

    /**
     * Sizes the container and inserts the ad view. The container's minimum height is the largest
     * of 180 dp, the ad's declared layout height and its rendered height; at density 3, 180 dp is
     * 540 px, so a view rendered at 600 px with no declared height sets a 600 px minimum. The
     * container switches to wrap_content and loses its padding. The ad fills the width,
     * bottom-aligned, with a fixed height (declared, raised to rendered) or wrap_content.
     */
    private static void attachAdaptiveNativeView(FrameLayout container,
                                                 View ad,
                                                 float rawWidth,
                                                 float rawHeight) {
        ViewGroup.LayoutParams originalParams = ad.getLayoutParams();
        int declaredHeight = originalParams != null && originalParams.height > 0
                ? originalParams.height : 0;
        int renderedHeight = resolveNativeRenderHeight(container, ad, rawWidth, rawHeight);
        int minimumHeight = (int) (180 * container.getResources().getDisplayMetrics().density + 0.5f);
        ViewGroup.LayoutParams parentParams = container.getLayoutParams();
        if (parentParams != null) {
            parentParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            container.setLayoutParams(parentParams);
        }
        container.setMinimumHeight(Math.max(minimumHeight, Math.max(declaredHeight, renderedHeight)));
        container.setPadding(0, 0, 0, 0);

        container.removeAllViews();
        // A view can have only one parent and addView throws otherwise, so the ad is detached from
        // any earlier parent first.
        if (ad.getParent() instanceof ViewGroup) {
            ((ViewGroup) ad.getParent()).removeView(ad);
        }
        // The ad's own minimum height is only ever raised, never lowered.
        ad.setMinimumHeight(Math.max(ad.getMinimumHeight(), renderedHeight));
        container.setBackgroundColor(android.graphics.Color.WHITE);
        FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                declaredHeight > 0 ? Math.max(declaredHeight, renderedHeight)
                        : FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        container.addView(ad, adParams);
    }

    /**
     * Estimates the ad's pixel height, starting from the view's measured or actual height. With a
     * valid raw height, it scales that height by the known width over the raw width; the width
     * comes from the view, then its layout params, then the container minus padding. Example: raw
     * 360 by 200 and width 1080 px gives ceil(200 * 3) = 600. With no usable width or raw width,
     * the raw height is used unscaled, and the larger of the two results wins.
     */
    private static int resolveNativeRenderHeight(FrameLayout container,
                                                 View ad,
                                                 float rawWidth,
                                                 float rawHeight) {
        int height = Math.max(ad.getMeasuredHeight(), ad.getHeight());
        // Zero, negative, NaN or infinite raw heights mean no render size was given, as on the
        // two-argument attach paths.
        if (rawHeight <= 0f || Float.isNaN(rawHeight) || Float.isInfinite(rawHeight)) {
            return height;
        }
        int width = Math.max(ad.getMeasuredWidth(), ad.getWidth());
        if (width <= 0) {
            ViewGroup.LayoutParams params = ad.getLayoutParams();
            width = params != null && params.width > 0 ? params.width : 0;
        }
        if (width <= 0) {
            width = Math.max(container.getWidth(), container.getMeasuredWidth())
                    - container.getPaddingLeft() - container.getPaddingRight();
        }
        int scaledHeight;
        if (width > 0 && rawWidth > 0f && !Float.isNaN(rawWidth) && !Float.isInfinite(rawWidth)) {
            scaledHeight = (int) Math.ceil(rawHeight * (width / rawWidth));
        } else {
            scaledHeight = (int) Math.ceil(rawHeight);
        }
        return Math.max(height, scaledHeight);
    }

    /**
     * Requests layout now and once more after a post to the container's queue; the second request
     * runs only if the ad is still a direct child, so an emptied container is left alone.
     */
    private static void requestNativeLayout(FrameLayout container, View ad){
        ad.requestLayout();
        container.requestLayout();
        container.post(() -> {
            if (ad.getParent() == container) {
                ad.requestLayout();
                container.requestLayout();
            }
        });
    }

    /**
     * Owns one inline banner or native load in a container. It becomes the container's tag, and
     * current() is true only while it is still that tag, the activity is usable and the container
     * is attached; every async callback checks this. It holds the loading dialog, a 45-second
     * timeout, an optional destroy hook and the trace, and outcome and displayed are once-wrapped
     * caller runnables. Detaching the container cancels it.
     */
    private static final class InlineAdLoad implements View.OnAttachStateChangeListener {
        final Activity activity;
        final FrameLayout container;
        /**
         * Error-report scene: banner_inline for the banner kind label, native_inline for any other
         * label.
         */
        final String diagnosticScene;
        final String diagnosticPlacement;
        final Runnable outcome;
        final Runnable displayed;
        final LoadingDialog dialog;
        final Runnable timeout;
        /**
         * Set by the load that creates the ad; cancel runs it at most once and then clears it.
         */
        Runnable destroyAd;
        /**
         * Null until the request is built; cancel and fail skip tracing while it is null.
         */
        AdTrace.Session trace;

        InlineAdLoad(Activity activity,
                     FrameLayout container,
                     String adKind,
                     String placementId,
                     Runnable outcome,
                     Runnable displayed) {
            // The previous owner of the container is cancelled before this instance claims the
            // tag, so its timeout, dialog and ad are released.
            cancelInlineAdLoad(container);
            this.activity = activity;
            this.container = container;
            this.diagnosticScene = "横幅".equals(adKind) ? "banner_inline" : "native_inline";
            this.diagnosticPlacement = placementId;
            this.outcome = once(outcome);
            this.displayed = once(displayed);
            dialog = new LoadingDialog(activity);
            container.setTag(this);
            container.addOnAttachStateChangeListener(this);
            dialog.show();
            // The timeout goes through fail, so it does nothing once the load has lost ownership;
            // otherwise it reports, toasts, runs outcome and empties the container.
            timeout = () -> fail(adKind + "广告加载超时，请稍后重试", null);
            MAIN.postDelayed(timeout, 45000L);
        }

        /**
         * The tag is compared by identity, so a newer InlineAdLoad on the same container makes
         * this one stale at once.
         */
        boolean current() {
            return container.getTag() == this
                    && canUse(activity)
                    && container.isAttachedToWindow();
        }

        /**
         * Only dismisses the dialog; the timeout keeps running until displayed or cancel removes
         * it.
         */
        void ready() {
            if (!current()) return;
            dialog.dismiss();
        }

        /**
         * Called on each exposure. It removes the timeout, closes the dialog, runs the caller's
         * display runnable only for non-null ad info, and runs outcome; both runnables are
         * once-wrapped, so repeat exposures have no further effect.
         */
        void displayed(AdInfo adInfo) {
            run(activity, () -> {
                if (!current()) return;
                MAIN.removeCallbacks(timeout);
                dialog.dismiss();
                if (adInfo != null) displayed.run();
                outcome.run();
            });
        }

        void fail(String message, Throwable cause) {
            fail(message, cause, true);
        }

        /**
         * Ends a current load with a message: traces it, files an error report with placement and
         * message when asked to, logs, shows a long toast, runs outcome, cancels and empties the
         * container. A stale load does nothing, so SDK errors arriving after cancel stay silent.
         */
        void fail(String message, Throwable cause, boolean recordFailure) {
            run(activity, () -> {
                if (!current()) return;
                if (trace != null) trace.detail("client_failure", message);
                if (recordFailure) ErrorLogReporter.report("ad_error",
                        diagnosticScene, "placement=" + diagnosticPlacement + "\n" + message, cause);
                Log.e(TAG, message, cause);
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                outcome.run();
                cancel();
                container.removeAllViews();
                container.setVisibility(View.GONE);
            });
        }

        /**
         * Releases everything the load holds and may run more than once. The attach listener is
         * unregistered, and the tag is cleared only if this instance still owns it, so a newer
         * owner is untouched. destroyAd is cleared after running so the ad is destroyed at most
         * once, and exceptions from destroy are ignored.
         */
        void cancel() {
            if (trace != null) trace.event("client_cancel", null);
            MAIN.removeCallbacks(timeout);
            dialog.dismiss();
            container.removeOnAttachStateChangeListener(this);
            if (container.getTag() == this) container.setTag(null);
            if (destroyAd != null) {
                try {
                    destroyAd.run();
                } catch (Exception ignored) {
                }
                destroyAd = null;
            }
        }

        @Override
        public void onViewAttachedToWindow(View view) {
        }

        /**
         * Detaching the container from its window cancels the load; cancel unregisters this
         * listener, so it fires at most once per load.
         */
        @Override
        public void onViewDetachedFromWindow(View view) {
            cancel();
        }
    }

    /**
     * Settles income for one exposed or completed ad, given ad info, a usable activity and an
     * event id AdReporter still allows. The reward comes from the ad's eCPM, adjusted by
     * TodayCoinManager with the perk and money from the availability check, and is then uploaded.
     * The amount returned by the upload callback is credited through TodayAdRecords and added to
     * today's coins before the income dialog or callback. The account check is repeated at each
     * async step.
     */
    private static void completeIncome(Activity activity,
                                       AdInfo info,
                                       String type,
                                       String memo,
                                       String eventId,
                                       int perk,
                                       String money,
                                       RewardCallback callback) {
        if (info == null || !canUse(activity) || !AdReporter.canAccountEvent(activity, eventId)) return;
        String reward = AdReporter.calculateReward(activity, info.geteCPM());
        float rawReward = parseAmount(reward);
        float finalReward = TodayCoinManager.calculateFinalAmountWithPerk(activity,
                AdConstants.getAdTypeByType(type), rawReward, perk, money);
        // Amounts are formatted with Locale.US so the decimal separator is always a dot that
        // parseAmount can read back. Example: raw 0.05 and final 0.08 upload "0.08" with perk
        // money "0.08"; a final of 0 uploads the raw "0.05" with "0.00"; a final equal to raw
        // uploads "0.05" with "0.00".
        String uploadRewardMoney = finalReward > 0f
                ? String.format(Locale.US, "%.2f", finalReward)
                : reward;
        String recordPerkMoney = finalReward > rawReward
                ? String.format(Locale.US, "%.2f", finalReward)
                : "0.00";
        AdReporter.uploadAdInfo(activity, info, type, uploadRewardMoney, AdReporter.calculateTotalScore(info.geteCPM()), memo,
                recordPerkMoney, eventId, (finalEventId, amount) -> run(activity, () -> {
                    if (!AdReporter.canAccountEvent(activity, finalEventId)) return;
                    // Crediting stops when TodayAdRecords.credit returns false for this event id
                    // and amount, so neither coins nor callback follow.
                    if (!TodayAdRecords.credit(activity, finalEventId, amount)) return;
                    TodayCoinManager.addTodayCoins(activity, parseAmount(amount));

                    Runnable reportAndCallback = () -> {
                        if (!AdReporter.canAccountEvent(activity, finalEventId)) return;
                        if (callback != null) {
                            callback.onReward(amount);
                        }
                    };

                    // With a FragmentActivity the income dialog helper receives the callback; if
                    // it reports that it showed, the callback is left to it, otherwise the
                    // callback runs right away.
                    if (activity instanceof FragmentActivity) {
                        if (IncomeDialogHelper.show(((FragmentActivity) activity).getSupportFragmentManager(),
                                amount, reportAndCallback)) {
                            return;
                        }
                    }
                    reportAndCallback.run();
                }));
    }

    /**
     * Variant whose failure handler only shows the init-failure toast.
     */
    private static void ensureSdk(Activity activity, Runnable ready) {
        ensureSdk(activity, ready,
                () -> Toast.makeText(activity, "广告初始化失败，请稍后重试", Toast.LENGTH_SHORT).show(), 0);
    }

    /**
     * Waits for the ad SDK by polling. It returns silently, running neither callback, when the
     * activity is unusable, and runs failed when privacy consent is missing. The first attempt
     * asks a SmokeApplication to start SDK init, then it checks every 200 ms, and after 30
     * unsuccessful polls (about 6 seconds) failed runs. ready runs on the calling thread when the SDK is
     * already up, otherwise on the main thread.
     */
    private static void ensureSdk(Activity activity, Runnable ready, Runnable failed, int retry) {
        if (!canUse(activity)) {
            return;
        }
        if (!PrivacyConsentManager.hasConsent(activity)) {
            failed.run();
            return;
        }
        if (SigmobSdkInitUtil.isInitialized()) {
            ready.run();
            return;
        }
        if (retry == 0 && activity.getApplication() instanceof SmokeApplication) {
            ((SmokeApplication) activity.getApplication()).initAdSdkIfNeeded();
        }
        if (retry >= 30) {
            failed.run();
            return;
        }
        MAIN.postDelayed(() -> ensureSdk(activity, ready, failed, retry + 1), 200L);
    }

    /**
     * Show options passed to every reward and interstitial show call here; the values are fixed
     * strings.
     */
    private static HashMap<String, String> outfitShowOptions() {
        HashMap<String, String> map = new HashMap<>();
        map.put("type", "1");
        map.put("scene", "0");
        return map;
    }

    /**
     * Falls back to a fixed constant id when no user id is stored, so requests and reward checks
     * always receive a non-empty id.
     */
    private static String getUserId(Context context) {
        String id = new UserDataManager(context).getUserId();
        return id == null || id.isEmpty() ? AdConstants.DEFAULT_USER_ID : id;
    }

    /**
     * Null, finishing and destroyed activities count as unusable; the flows check this before
     * touching UI and after each async step.
     */
    private static boolean canUse(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Drops the action when the activity is unusable; otherwise runOnUiThread runs it immediately
     * when already on the UI thread and posts it from other threads.
     */
    private static void run(Activity activity, Runnable action) {
        if (canUse(activity)) activity.runOnUiThread(action);
    }

    /**
     * Returns 0 for null or unparsable text: Float.parseFloat throws for both, and the catch turns
     * that into zero.
     */
    private static float parseAmount(String value) {
        try {
            return Float.parseFloat(value);
        } catch (Exception e) {
            return 0f;
        }
    }

    /**
     * Logged-out users skip the device check entirely; for logged-in users a failed check shows
     * the security dialog and refuses the request.
     */
    private static boolean canRequestInteractiveAd(Activity activity, String memo) {
        UserDataManager userDataManager = new UserDataManager(activity);
        if (!userDataManager.isLoggedIn()) {
            return true;
        }

        SecurityCheckUtil.SecurityCheckResult result = SecurityCheckUtil.performSecurityCheck(activity);
        if (result.isSecure) {
            return true;
        }

        showSecurityCheckDialog(activity, result);
        return false;
    }

    /**
     * Shows the security check dialog at most once at a time, keyed by the "security_check"
     * fragment tag, and a non-fragment activity gets a toast instead. When the fragment manager
     * has already saved state, showing would throw, so it returns without any message. The
     * listener callbacks are empty, so passing or failing the check does not feed back into the ad
     * flow here.
     */
    private static void showSecurityCheckDialog(Activity activity, SecurityCheckUtil.SecurityCheckResult result) {
        if (!(activity instanceof FragmentActivity)) {
            Toast.makeText(activity, "当前设备环境暂不支持领取", Toast.LENGTH_SHORT).show();
            return;
        }

        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        if (fragmentManager.isStateSaved() || fragmentManager.findFragmentByTag("security_check") != null) {
            return;
        }

        SecurityCheckDialogFragment dialog = SecurityCheckDialogFragment.newInstance(result);
        dialog.setListener(new SecurityCheckDialogFragment.OnSecurityCheckListener() {
            @Override
            public void onSecurityCheckPassed() {
            }

            @Override
            public void onSecurityCheckFailed(String errorMessage) {
            }
        });
        dialog.show(fragmentManager, "security_check");
    }
}
