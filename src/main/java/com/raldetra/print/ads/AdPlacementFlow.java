/*
 * Binds each app placement to its slot id, page name and label string, then hands off to
 * AdLoadHelper, passing the callback through unchanged. The welfare and withdraw pages each get
 * reward, interstitial, banner, native and bottom entry points, while the home dialog has only a
 * reward entry. Banner, native and bottom loaders take a container and no page name. The bottom
 * loaders pass both the banner and native ids, so AdLoadHelper chooses between them.
 */
package com.raldetra.print.ads;

import android.app.Activity;
import android.widget.FrameLayout;

public final class AdPlacementFlow {
    private AdPlacementFlow() {
    }

    /**
     * PAGE_HOME_DIALOG maps to page type "3" through getPageTypeParam.
     */
    public static void showHomeDialog(Activity activity, AdLoadHelper.RewardCallback callback) {
        AdLoadHelper.showReward(activity, AdConstants.AD_ID_HOME_DIALOG, AdConstants.PAGE_HOME_DIALOG, "首页弹窗", callback);
    }

    public static void showWelfareReward(Activity activity, AdLoadHelper.RewardCallback callback) {
        AdLoadHelper.showReward(activity, AdConstants.AD_ID_WELFARE_REWARD, AdConstants.PAGE_WELFARE, "福利页激励", callback);
    }

    /**
     * Shares PAGE_WELFARE with the reward slot, so both resolve to page type "2".
     */
    public static void showWelfareInterstitial(Activity activity, AdLoadHelper.RewardCallback callback) {
        AdLoadHelper.showInterstitial(activity, AdConstants.AD_ID_WELFARE_INTERSTITIAL, AdConstants.PAGE_WELFARE, "福利页插屏", callback);
    }

    public static void loadWelfareBanner(Activity activity, FrameLayout container, AdLoadHelper.RewardCallback callback) {
        AdLoadHelper.loadBanner(activity, container, AdConstants.AD_ID_WELFARE_BANNER, "福利页Banner", callback);
    }

    public static void loadWelfareNative(Activity activity, FrameLayout container, AdLoadHelper.RewardCallback callback) {
        AdLoadHelper.loadNative(activity, container, AdConstants.AD_ID_WELFARE_NATIVE, "福利页原生", callback);
    }

    /**
     * PAGE_WITHDRAW maps to page type "1".
     */
    public static void showWithdrawReward(Activity activity, AdLoadHelper.RewardCallback callback) {
        AdLoadHelper.showReward(activity, AdConstants.AD_ID_WITHDRAW_REWARD, AdConstants.PAGE_WITHDRAW, "提现页激励", callback);
    }

    public static void showWithdrawInterstitial(Activity activity, AdLoadHelper.RewardCallback callback) {
        AdLoadHelper.showInterstitial(activity, AdConstants.AD_ID_WITHDRAW_INTERSTITIAL, AdConstants.PAGE_WITHDRAW, "提现页插屏", callback);
    }

    /**
     * Passes both withdraw reward and interstitial ids, and AdLoadHelper decides which to show.
     */
    public static void showWithdrawRewardOrInterstitial(Activity activity, AdLoadHelper.RewardCallback callback) {
        AdLoadHelper.showRewardOrInterstitial(activity, AdConstants.AD_ID_WITHDRAW_REWARD, AdConstants.AD_ID_WITHDRAW_INTERSTITIAL,
                AdConstants.PAGE_WITHDRAW, "提现页更多福利", callback);
    }

    public static void loadWithdrawBanner(Activity activity, FrameLayout container, AdLoadHelper.RewardCallback callback) {
        AdLoadHelper.loadBanner(activity, container, AdConstants.AD_ID_WITHDRAW_BANNER, "提现页Banner", callback);
    }

    public static void loadWithdrawNative(Activity activity, FrameLayout container, AdLoadHelper.RewardCallback callback) {
        AdLoadHelper.loadNative(activity, container, AdConstants.AD_ID_WITHDRAW_NATIVE, "提现页原生", callback);
    }

    /**
     * Uses the same banner and native ids as loadWelfareBanner and loadWelfareNative.
     */
    public static void loadWelfareBottom(Activity activity, FrameLayout container, AdLoadHelper.RewardCallback callback) {
        AdLoadHelper.loadBottomRotatingAd(activity, container, AdConstants.AD_ID_WELFARE_BANNER,
                AdConstants.AD_ID_WELFARE_NATIVE, "福利页底部", callback);
    }

    public static void loadWithdrawBottom(Activity activity, FrameLayout container, AdLoadHelper.RewardCallback callback) {
        AdLoadHelper.loadBottomRotatingAd(activity, container, AdConstants.AD_ID_WITHDRAW_BANNER,
                AdConstants.AD_ID_WITHDRAW_NATIVE, "提现页底部", callback);
    }
}
