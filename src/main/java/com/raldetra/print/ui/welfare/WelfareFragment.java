/*
 * Drives the welfare tab: it shows today's coins and the wallet balance, and runs four kinds of
 * daily-capped ads behind one shared cooldown. It also handles daily check-in, lists downloadable
 * apps fetched from a server, and may reveal a QR poster entry with a guide dialog shown once a
 * day. Ad clicks pass through beginWelfareAd, which takes an in-flight lock; each ad's completion
 * Runnable starts the shared "welfare_ad" cooldown and releases the lock only if it belongs to the
 * latest request. Two main-thread handlers drive a one-second countdown tick and a wallet poll;
 * onResume starts both and onPause stops both. OkHttp callbacks run off the main thread and reach
 * views only through runOnUiThreadIfAdded, which drops work once the view is gone. The QR flow
 * chains a visibility check, a poster request and, when needed, a remote image download before the
 * dialog or the entry appears.
 */
package com.raldetra.print.ui.welfare;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.raldetra.print.R;
import com.raldetra.print.TodayCoinDetailActivity;
import com.raldetra.print.UserDataManager;
import com.raldetra.print.WithdrawActivity;
import com.raldetra.print.WithdrawDetailActivity;
import com.raldetra.print.ads.AdConstants;
import com.raldetra.print.ads.AdLoadHelper;
import com.raldetra.print.data.VideoApk;
import com.raldetra.print.net.ApiConstants;
import com.raldetra.print.net.SecureOkHttpClient;
import com.raldetra.print.util.AdCountdownUtil;
import com.raldetra.print.util.BalanceTextAnimator;
import com.raldetra.print.util.CoinTextAnimator;
import com.raldetra.print.util.DailyBagHelper;
import com.raldetra.print.util.ImmersiveUtil;
import com.raldetra.print.util.LongPressFloatHelper;
import com.raldetra.print.util.TodayCoinManager;
import com.raldetra.print.util.WalletManager;
import com.raldetra.print.util.WelfareAdCounter;
import com.windmill.sdk.banner.WMBannerView;
import com.windmill.sdk.natives.WMNativeAd;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onDestroyView nulls every view reference, while counters, caps and the QR flags stay with the
 * fragment instance. That is why callbacks check isAdded and getView before touching any view.
 */
public class WelfareFragment extends Fragment {

    /**
     * Holds the date of the last guide dialog, formatted yyyy-MM-dd in the default locale and
     * stored in WELFARE_UI_PREFS, so the dialog is offered at most once per calendar day.
     */
    private static final String KEY_QR_DIALOG_DATE = "qr_dialog_date";
    private static final String WELFARE_UI_PREFS = "welfare_ui_prefs";

    private TextView todayCoinsText, balanceText;
    private TextView rewardCountText, interstitialCountText, bannerCountText, nativeCountText;
    private TextView watchVideoButton, interstitialButton, bannerButton, nativeButton, checkinButton;
    /**
     * Button labels and tints are captured at inflation so updateButtonCountdown can restore them
     * after a button has shown an mm:ss countdown.
     */
    private String watchVideoText, interstitialText, bannerText, nativeText;
    private ColorStateList watchVideoTint, interstitialTint, bannerTint, nativeTint;
    private WMBannerView bannerView;
    private WMNativeAd nativeAd;
    private FrameLayout bannerContainer, nativeContainer;
    private View llMoreWelfare;
    private ImageView moreWelfareQrImage;
    private LinearLayout videoApkListLayout;
    private CheckinDataManager checkinDataManager;
    private UserDataManager walletUser;
    /**
     * Reacts to wallet keys, the login flag, or a null key (Android passes null when preferences
     * are cleared). The refresh is posted to walletHandler rather than run inline, and it rechecks
     * that the view still exists when it runs.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener walletListener = (p, k) -> {
        if (k == null || k.startsWith("wallet_") || "is_logged_in".equals(k)) this.walletHandler.post(() -> { if (isAdded() && getView() != null) refresh(); });
    };
    private AlertDialog welfareGuideDialog;
    private Bitmap welfareQrBitmap;
    private String welfareDownloadUrl = "";
    /**
     * These guards stop overlapping requests of the same kind. They are written from OkHttp
     * callback threads as well as the main thread.
     */
    private boolean isGuideDialogShowing, videoApkRequestInProgress, welfareQrRequestInProgress;
    /**
     * Set from the visibility response. showWelfareQrBitmap reads it again on the main thread, so
     * a later negative answer still hides a poster that arrives afterwards.
     */
    private volatile boolean welfareQrEnabledByApi;
    private DailyBagHelper dailyBag;
    private LongPressFloatHelper welfareQrFloat;

    /**
     * Refreshes the wallet only for a logged-in user with a live view, then schedules the next
     * poll from the callback. Nothing is rescheduled when logged out or when the view is gone.
     */
    private void refreshWallet() {
        if (!isAdded() || getView() == null) return;
        UserDataManager userData = new UserDataManager(requireContext());
        if (!userData.isLoggedIn()) return;
        // The ticker is removed here and again in the callback, so a new poll replaces any pending
        // one instead of stacking up when several callers refresh at once.
        walletHandler.removeCallbacks(walletTicker);
        WalletManager.refresh(requireContext(), true, (w, msg) -> {
            if (!isAdded() || getView() == null) {
                return;
            }
            refresh();
            // The daily bag is refreshed after the wallet because it is shown alongside the same
            // wallet data.
            if (dailyBag != null) dailyBag.refresh();
            walletHandler.removeCallbacks(walletTicker);
            // Poll quickly while a wallet operation is pending, otherwise every three minutes
            if (isResumed()) walletHandler.postDelayed(walletTicker, w != null && w.pending ? 3000 : WalletManager.POLL_INTERVAL_MS);
        });
    }

    /**
     * The daily caps start at 20, 10, 5 and 5 and are replaced from UserDataManager in onResume. A
     * count at or above its cap blocks that ad type; for example, a reward count of 20 against a
     * cap of 20 shows the quota toast.
     */
    private int rewardCount, interstitialCount, bannerCount, nativeCount, jlMax = 20, cpMax = 10, hfMax = 5, ysMax = 5;
    private final Handler countdownHandler = new Handler(Looper.getMainLooper());
    /**
     * Ticks once a second while the fragment is resumed, re-rendering the cooldown buttons and the
     * coin text. It reposts itself, so only removeCallbacks in onPause or onDestroyView stops it.
     */
    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            updateCountdownUi();
            if (getContext() != null && todayCoinsText != null) {
                CoinTextAnimator.setTodayCoins(
                        todayCoinsText,
                        TodayCoinManager.getTodayCoins(getContext())
                );
            }
            countdownHandler.postDelayed(this, 1000);
        }
    };


    private final Handler walletHandler = new Handler(Looper.getMainLooper());

    /**
     * Kept as a field so the very same Runnable instance can be removed from walletHandler before
     * being reposted.
     */
    private final Runnable walletTicker = this::refreshWallet;

    /**
     * Incremented on each accepted ad request. A completion callback compares its captured copy
     * with this value to tell whether it belongs to the latest request.
     */
    private long adRequestSequence;
    /**
     * True from beginWelfareAd until the matching completion or cancelWelfareAdRequest runs. While
     * set, all four ad buttons render disabled and beginWelfareAd rejects new clicks.
     */
    private boolean adRequestInFlight;
    /**
     * Inflates the tab, wires every click handler and does a first render with the default caps.
     * onResume then loads the real caps and starts the tickers and network requests.
     */
    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_welfare, container, false);
        // DailyBagHelper receives refreshWallet as its callback, so actions inside the bag trigger
        // a wallet refresh.
        dailyBag = new DailyBagHelper(this, v, this::refreshWallet);
        ((View) v.findViewById(R.id.tv_welfare_today_coins).getParent()).setOnClickListener(
                value -> startActivity(new Intent(requireContext(), TodayCoinDetailActivity.class))
        );
        applyTopSystemInsetOnly(v);
        todayCoinsText = v.findViewById(R.id.tv_welfare_today_coins);
        balanceText = v.findViewById(R.id.tv_welfare_balance);
        ((View) balanceText.getParent()).setOnClickListener(value ->
                startActivity(new Intent(requireContext(), WithdrawDetailActivity.class)));

        rewardCountText = v.findViewById(R.id.tv_video_coin_count);
        interstitialCountText = v.findViewById(R.id.tv_interstitial_count);
        bannerCountText = v.findViewById(R.id.tv_banner_count);
        nativeCountText = v.findViewById(R.id.tv_native_count);
        watchVideoButton = v.findViewById(R.id.btn_watch_video);
        interstitialButton = v.findViewById(R.id.btn_show_interstitial);
        bannerButton = v.findViewById(R.id.btn_show_banner);
        nativeButton = v.findViewById(R.id.btn_show_native);
        checkinButton = v.findViewById(R.id.btn_checkin);
        // Counts are read before the count views are filled, which happens in refresh at the end
        // of this method.
        syncAdCounts();
        checkinDataManager = CheckinDataManager.getInstance(requireContext());
        // Labels and tints must be captured before updateCountdownUi first runs, because it can
        // overwrite the label with a countdown that later has to be undone.
        watchVideoText = watchVideoButton.getText().toString();
        interstitialText = interstitialButton.getText().toString();
        bannerText = bannerButton.getText().toString();
        nativeText = nativeButton.getText().toString();
        watchVideoTint = watchVideoButton.getBackgroundTintList();
        interstitialTint = interstitialButton.getBackgroundTintList();
        bannerTint = bannerButton.getBackgroundTintList();
        nativeTint = nativeButton.getBackgroundTintList();
        videoApkListLayout = v.findViewById(R.id.ll_video_apk_list);
        bannerContainer = v.findViewById(R.id.banner_ad_container);
        nativeContainer = v.findViewById(R.id.native_ad_container);
        llMoreWelfare = v.findViewById(R.id.ll_more_welfare);
        moreWelfareQrImage = v.findViewById(R.id.iv_more_welfare_qrcode);
        // The QR entry starts hidden. It becomes visible only after the server enables it, a
        // poster loads, and the guide dialog is confirmed or was already shown today.
        if (llMoreWelfare != null) {
            llMoreWelfare.setVisibility(View.GONE);
            llMoreWelfare.setOnClickListener(view -> openWelfareDownloadUrl());
            welfareQrFloat = new LongPressFloatHelper(v, llMoreWelfare, v.findViewById(R.id.daily_bag_anchor), "welfare_qr_float_position");
        }

        v.findViewById(R.id.btn_welfare_withdraw).setOnClickListener(x ->
                startActivity(new Intent(requireContext(), WithdrawActivity.class))
        );

        checkinButton.setOnClickListener(value -> showCheckinDialog());

        // beginWelfareAd takes the lock before the cap is checked, so the over-cap branch must
        // call cancelWelfareAdRequest; otherwise all four buttons would stay disabled.
        bannerButton.setOnClickListener(b -> {
            if (!beginWelfareAd()) {
                return;
            }
            if (bannerCount >= hfMax) {
                cancelWelfareAdRequest();
                Toast.makeText(getContext(), "今日横幅广告次数已用完", Toast.LENGTH_SHORT).show();
            } else {
                // Only one inline ad is kept at a time. Any banner or native ad already present is
                // destroyed and both containers are emptied before the new load starts.
                clearInlineAds();
                bannerView = AdLoadHelper.loadBanner(requireActivity(), bannerContainer, "YOUR_WELFARE_BANNER_ID", "福利页横幅",
                        adType -> {
                            // Runs when the ad reports its reward, re-rendering coins and counts
                            // and then pulling the updated wallet.
                            refresh();
                            refreshWallet();
                        }, welfareAdCompletion(), welfareDisplayCounter(AdConstants.TYPE_BANNER));
            }
        });

        nativeButton.setOnClickListener(b -> {
            if (!beginWelfareAd()) {
                return;
            }
            if (nativeCount >= ysMax) {
                cancelWelfareAdRequest();
                Toast.makeText(getContext(), "今日原生广告次数已用完", Toast.LENGTH_SHORT).show();
            } else {
                clearInlineAds();
                // Captured so the load callback can tell whether the view that started the load
                // still exists, since onDestroyView sets nativeContainer to null and a recreated
                // view assigns a new container.
                FrameLayout expectedContainer = nativeContainer;
                AdLoadHelper.loadNative(requireActivity(), expectedContainer, "YOUR_WELFARE_NATIVE_ID", "福利页原生",
                        adType -> {
                            refresh();
                            refreshWallet();
                        }, ad -> {
                            // Drop the ad if the view was recreated while it was loading
                            if (nativeContainer == expectedContainer) {
                                nativeAd = ad;
                            } else {
                                ad.destroy();
                            }
                        }, welfareAdCompletion(), welfareDisplayCounter(AdConstants.TYPE_NATIVE));
            }
        });

        watchVideoButton.setOnClickListener(btn -> {
            if (!beginWelfareAd()) {
                return;
            }
            // Reward video and interstitial are full-screen, so they skip clearInlineAds and leave
            // any banner or native ad in place.
            if (rewardCount >= jlMax) {
                cancelWelfareAdRequest();
                Toast.makeText(getContext(), "今日激励视频次数已用完", Toast.LENGTH_SHORT).show();
            } else {
                AdLoadHelper.showReward(requireActivity(), "YOUR_WELFARE_REWARD_ID", AdConstants.PAGE_WELFARE, "福利页激励",
                        adType -> {
                            refresh();
                            refreshWallet();
                        }, welfareAdCompletion(), welfareDisplayCounter(AdConstants.TYPE_REWARD));
            }
        });

        interstitialButton.setOnClickListener(btn -> {
            if (!beginWelfareAd()) {
                return;
            }
            if (interstitialCount >= cpMax) {
                cancelWelfareAdRequest();
                Toast.makeText(getContext(), "今日插屏广告次数已用完", Toast.LENGTH_SHORT).show();
            } else {
                AdLoadHelper.showInterstitial(requireActivity(), "YOUR_WELFARE_INTERSTITIAL_ID", AdConstants.PAGE_WELFARE, "福利页插屏",
                        adType -> {
                            refresh();
                            refreshWallet();
                        }, welfareAdCompletion(), welfareDisplayCounter(AdConstants.TYPE_INTERSTITIAL));
            }
        });

        // This first render uses the default caps; onResume reloads the caps and renders again.
        refresh();
        updateCheckinButtonState();
        updateCountdownUi();
        return v;
    }

    // Pads the top by the status bar height; bottom padding is cleared
    private void applyTopSystemInsetOnly(@NonNull View v) {
        // Base padding is captured once, so repeated inset passes add the status bar height to the
        // original value instead of stacking. For example, 16 plus 24 stays 40 on every pass.
        final int left = v.getPaddingLeft();
        final int top = v.getPaddingTop();
        final int right = v.getPaddingRight();

        ViewCompat.setOnApplyWindowInsetsListener(v, (view, insets) -> {
            int statusTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;

            view.setPadding(left, top + statusTop, right, 0);
            // Returning CONSUMED keeps child views from receiving these insets.
            return WindowInsetsCompat.CONSUMED;
        });

        ViewCompat.requestApplyInsets(v);
        // The second request runs after the view is posted, which covers the case where the view
        // was not yet attached when the first request was made.
        v.post(() -> ViewCompat.requestApplyInsets(v));
    }


    /**
     * Each resume re-registers the wallet listener, reloads the caps, restarts the countdown tick
     * and re-checks both server lists. It ends with refreshWallet, which starts the wallet poll.
     */
    @Override public void onResume() {
        super.onResume();
        if (dailyBag != null) dailyBag.resume();
        // A fresh UserDataManager is registered on every resume and unregistered in onPause, so
        // wallet changes are observed only while the tab is resumed.
        walletUser = new UserDataManager(requireContext());
        walletUser.registerWalletListener(walletListener);
        walletHandler.removeCallbacks(walletTicker);
        if (getActivity() != null) {
            ImmersiveUtil.keepOnlyAppTabBar(getActivity(), true, false);
        }
        if (getContext() != null) {
            UserDataManager userData = new UserDataManager(getContext());
            jlMax = userData.getJlMax();
            cpMax = userData.getCpMax();
            hfMax = userData.getHfMax();
            ysMax = userData.getYsMax();
            // A non-positive stored limit for reward or interstitial falls back to 20 or 10. The
            // banner and native limits are used as read.
            if (jlMax <= 0) jlMax = 20;
            if (cpMax <= 0) cpMax = 10;
        }
        refresh();
        updateCheckinButtonState();
        startCountdownTicker();
        // Both requests fire on every resume. Their in-progress flags skip a call while an earlier
        // one of the same kind is still pending.
        checkWelfareAppVisibility();
        requestVideoApkList();
        refreshWallet();
    }

    /**
     * Stops both tickers and the wallet listener before the fragment leaves the resumed state, so
     * no polling or per-second rendering happens in the background.
     */
    @Override public void onPause() {
        if (dailyBag != null) dailyBag.pause();
        if (welfareQrFloat != null) welfareQrFloat.pause();
        countdownHandler.removeCallbacks(countdownRunnable);
        walletHandler.removeCallbacks(walletTicker);
        if (walletUser != null) walletUser.unregisterWalletListener(walletListener);
        super.onPause();
    }

    /**
     * Copies today's per-type counts from WelfareAdCounter into fields. It is called before every
     * cap check and render, because the display Runnables write the counts from outside this
     * fragment's fields.
     */
    private void syncAdCounts() {
        if (getContext() == null) {
            return;
        }
        WelfareAdCounter.Counts counts = WelfareAdCounter.read(requireContext());
        rewardCount = counts.reward;
        interstitialCount = counts.interstitial;
        bannerCount = counts.banner;
        nativeCount = counts.nativeAd;
    }

    /**
     * Builds the Runnable that records one display of the given ad type, then re-reads the counts
     * and re-renders if the view still exists.
     */
    private Runnable welfareDisplayCounter(@NonNull String type) {
        Context appContext = requireContext().getApplicationContext();
        // The scope is taken when the ad is requested, so the display is recorded against that
        // scope even if it has changed by the time the ad shows.
        String scope = WelfareAdCounter.scope(appContext);
        return () -> {
            WelfareAdCounter.record(appContext, scope, type);
            runOnUiThreadIfAdded(() -> {
                syncAdCounts();
                refresh();
            });
        };
    }

    /**
     * Gatekeeper for all four ad buttons. It returns false when detached, when a request is
     * already in flight, or while the shared cooldown runs. On success it sets the lock, bumps the
     * sequence and disables the buttons, and the caller must later release the lock through a
     * completion or cancelWelfareAdRequest.
     */
    private boolean beginWelfareAd() {
        if (!isAdded() || getActivity() == null || adRequestInFlight) {
            return false;
        }
        syncAdCounts();
        if (AdCountdownUtil.isInCountdown(requireContext(), AdCountdownUtil.WELFARE_AD)) {
            updateCountdownUi();
            return false;
        }
        adRequestInFlight = true;
        adRequestSequence++;
        updateCountdownUi();
        return true;
    }

    /**
     * Cancels pending inline loads, destroys the held banner and native ads, and hides both
     * containers. Errors thrown by an ad's destroy are swallowed so the remaining cleanup still
     * runs.
     */
    private void clearInlineAds() {
        AdLoadHelper.cancelInlineAdLoad(bannerContainer);
        AdLoadHelper.cancelInlineAdLoad(nativeContainer);
        if (bannerView != null) {
            try {
                bannerView.destroy();
            } catch (Exception ignored) {
            }
            bannerView = null;
        }
        if (nativeAd != null) {
            try {
                nativeAd.destroy();
            } catch (Exception ignored) {
            }
            nativeAd = null;
        }
        // Null containers are skipped because this also runs from onDestroyView after a failed or
        // partial inflation.
        FrameLayout[] containers = new FrameLayout[]{bannerContainer, nativeContainer};
        for (FrameLayout container : containers) {
            if (container == null) continue;
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Any queued tick is removed first, so calling this twice does not start two one-second loops.
     */
    private void startCountdownTicker() {
        countdownHandler.removeCallbacks(countdownRunnable);
        updateCountdownUi();
        countdownHandler.postDelayed(countdownRunnable, 1000);
    }

    /**
     * Renders the counts and then each button's state. All four buttons read the same "welfare_ad"
     * cooldown key, so they enable and disable together.
     */
    private void updateCountdownUi() {
        if (getContext() == null) {
            return;
        }
        syncAdCounts();
        refresh();
        updateButtonCountdown(watchVideoButton, watchVideoText, watchVideoTint, AdCountdownUtil.WELFARE_AD);
        updateButtonCountdown(interstitialButton, interstitialText, interstitialTint, AdCountdownUtil.WELFARE_AD);
        updateButtonCountdown(bannerButton, bannerText, bannerTint, AdCountdownUtil.WELFARE_AD);
        updateButtonCountdown(nativeButton, nativeText, nativeTint, AdCountdownUtil.WELFARE_AD);
    }

    /**
     * Releases the lock taken by beginWelfareAd without starting a cooldown; it is used when the
     * cap check refuses the ad.
     */
    private void cancelWelfareAdRequest() {
        adRequestInFlight = false;
        updateCountdownUi();
    }

    /**
     * Captures the current sequence when the ad is requested. When the completion runs later, the
     * sequence decides whether it may release the lock.
     */
    private Runnable welfareAdCompletion() {
        Context appContext = requireContext().getApplicationContext();
        long requestSequence = adRequestSequence;
        return () -> {
            // The cooldown starts for every completion, stale ones included, so any finished ad
            // delays all four buttons.
            AdCountdownUtil.start(appContext, AdCountdownUtil.WELFARE_AD);
            // Only the latest request may release the in-flight lock
            if (requestSequence == adRequestSequence) {
                adRequestInFlight = false;
                // The lock is cleared before this hop to the main thread; only the re-render needs
                // the view.
                runOnUiThreadIfAdded(this::updateCountdownUi);
            }
        };
    }

    /**
     * The in-flight state takes precedence and keeps the normal label, the cooldown shows mm:ss,
     * and otherwise the button is enabled. For example, 125 remaining seconds gives 125/60 = 2 and
     * 125%60 = 5, so the label reads "02:05".
     */
    private void updateButtonCountdown(TextView button, String defaultText, ColorStateList defaultTint, String key) {
        if (button == null || getContext() == null) return;
        int remaining = AdCountdownUtil.getRemainingSeconds(requireContext(), key);
        if (adRequestInFlight) {
            button.setEnabled(false);
            button.setAlpha(0.6f);
            button.setText(defaultText);
            button.setBackgroundTintList(defaultTint);
        } else if (remaining > 0) {
            button.setEnabled(false);
            button.setAlpha(0.6f);
            button.setText(String.format(Locale.US, "%02d:%02d", remaining / 60, remaining % 60));
            button.setBackgroundTintList(defaultTint);
        } else {
            button.setEnabled(true);
            button.setAlpha(1f);
            button.setText(defaultText);
            button.setBackgroundTintList(defaultTint);
        }
    }

    /**
     * Re-renders today's coins, the balance and the four used/cap counters from their stores.
     * Every text view is null-checked because onDestroyView clears them.
     */
    private void refresh() {
        syncAdCounts();
        Context context = getContext();
        // syncAdCounts runs before this check, so the counters stay current even when the view is
        // gone.
        if (context == null || !isAdded() || getView() == null) {
            Log.d("WelfareFragment", "Fragment视图已销毁，跳过刷新");
            return;
        }
        if (todayCoinsText != null) {
            CoinTextAnimator.setTodayCoins(
                    todayCoinsText,
                    TodayCoinManager.getTodayCoins(context)
            );
        }

        if (balanceText != null) {
            BalanceTextAnimator.setBalance(
                    balanceText,
                    new UserDataManager(context).getDisplayBalance()
            );
        }

        // Counts render as used/cap; for example, three reward views against the default cap read
        // "3/20".
        if (rewardCountText != null) rewardCountText.setText(rewardCount + "/" + jlMax);
        if (interstitialCountText != null) interstitialCountText.setText(interstitialCount + "/" + cpMax);
        if (bannerCountText != null) bannerCountText.setText(bannerCount + "/" + hfMax);
        if (nativeCountText != null) nativeCountText.setText(nativeCount + "/" + ysMax);
    }

    /**
     * Stops every handler and listener, destroys the inline ads and drops the view, QR and dialog
     * references before the view goes away. This keeps late callbacks from reaching detached
     * views.
     */
    @Override public void onDestroyView() {
        if (dailyBag != null) {
            dailyBag.dispose();
            dailyBag = null;
        }
        if (welfareQrFloat != null) { welfareQrFloat.dispose(); welfareQrFloat = null; }
        // Clears the ticker and also any refresh posted by walletListener that has not run yet.
        walletHandler.removeCallbacksAndMessages(null);
        if (walletUser != null) walletUser.unregisterWalletListener(walletListener);
        countdownHandler.removeCallbacks(countdownRunnable);
        // The lock is reset so a recreated view starts with enabled buttons, even if an ad never
        // reported completion.
        adRequestInFlight = false;
        clearInlineAds();
        todayCoinsText = null;
        balanceText = null;
        rewardCountText = null;
        interstitialCountText = null;
        bannerCountText = null;
        nativeCountText = null;
        watchVideoButton = null;
        interstitialButton = null;
        bannerButton = null;
        nativeButton = null;
        checkinButton = null;
        videoApkListLayout = null;
        bannerContainer = null;
        nativeContainer = null;
        llMoreWelfare = null;
        moreWelfareQrImage = null;
        welfareQrBitmap = null;
        if (welfareGuideDialog != null) {
            // The dismiss listener is detached first; the fields it would reset are cleared
            // directly below.
            welfareGuideDialog.setOnDismissListener(null);
            welfareGuideDialog.dismiss();
            welfareGuideDialog = null;
        }
        isGuideDialogShowing = false;
        super.onDestroyView();
    }

    /**
     * Refuses to open when today is already checked in. The dialog's success callback updates the
     * button and confirms with a toast.
     */
    private void showCheckinDialog() {
        if (checkinDataManager == null || getContext() == null) {
            return;
        }

        if (checkinDataManager.hasCheckedInToday()) {
            Toast.makeText(getContext(), "今天已签到", Toast.LENGTH_SHORT).show();
            return;
        }

        CheckinDialog dialog = new CheckinDialog(
                requireContext(),
                () -> {
                    updateCheckinButtonState();
                    Toast.makeText(getContext(), "签到成功", Toast.LENGTH_SHORT).show();
                }
        );

        dialog.show();
    }


    /**
     * Mirrors today's check-in state onto the button: it is disabled and dimmed to 0.6 once
     * checked in, and enabled at full opacity otherwise.
     */
    private void updateCheckinButtonState() {
        if (checkinButton == null || checkinDataManager == null) {
            return;
        }

        boolean checkedInToday = checkinDataManager.hasCheckedInToday();
        checkinButton.setEnabled(!checkedInToday);
        checkinButton.setText(checkedInToday ? "已签到" : "签到");
        checkinButton.setAlpha(checkedInToday ? 0.6f : 1f);
    }

    /**
     * Fetches the downloadable app list asynchronously and renders it on the main thread. Every
     * failure path renders null, which hides the section.
     */
    private void requestVideoApkList() {
        if (videoApkRequestInProgress) {
            return;
        }
        videoApkRequestInProgress = true;
        // A new client is built for each request, with 10-second connect and read timeouts.
        OkHttpClient client = SecureOkHttpClient.newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.APK_LIST_VIDEO)
                .get()
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                videoApkRequestInProgress = false;
                Log.e("WelfareFragment", "获取下载列表失败: " + e.getMessage());
                // A failure renders null, which hides the list rather than leaving stale entries
                // on screen.
                runOnUiThreadIfAdded(() -> renderVideoApkList(null));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    if (!response.isSuccessful() || response.body() == null) {
                        Log.e("WelfareFragment", "获取下载列表失败: HTTP " + response.code());
                        runOnUiThreadIfAdded(() -> renderVideoApkList(null));
                        return;
                    }
                    JSONObject json = new JSONObject(response.body().string());
                    List<VideoApk> apkList = parseVideoApkList(json);
                    runOnUiThreadIfAdded(() -> renderVideoApkList(apkList));
                } catch (Exception e) {
                    Log.e("WelfareFragment", "解析下载列表失败", e);
                    runOnUiThreadIfAdded(() -> renderVideoApkList(null));
                } finally {
                    // The flag is reset in finally, so parse errors and early returns still let
                    // the next resume retry.
                    videoApkRequestInProgress = false;
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the list from scratch on each call. A null or empty list hides the container, and
     * otherwise one inflated row is added per app.
     */
    private void renderVideoApkList(List<VideoApk> apkList) {
        if (videoApkListLayout == null) {
            return;
        }
        videoApkListLayout.removeAllViews();
        if (apkList == null || apkList.isEmpty()) {
            videoApkListLayout.setVisibility(View.GONE);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(requireContext());
        for (VideoApk apk : apkList) {
            View item = inflater.inflate(R.layout.item_video_apk, videoApkListLayout, false);
            ImageView iconView = item.findViewById(R.id.iv_video_apk_icon);
            TextView nameView = item.findViewById(R.id.tv_video_apk_name);
            Button downloadButton = item.findViewById(R.id.btn_video_apk_download);

            nameView.setText(apk.getName());
            Glide.with(iconView)
                    .load(apk.getIconUrl())
                    .transform(new CircleCrop())
                    .placeholder(R.drawable.ic_launcher_foreground)
                    .error(R.drawable.ic_launcher_foreground)
                    .into(iconView);

            // The row and its button share one listener, so either opens the same download URL.
            View.OnClickListener downloadClick = v -> openVideoApkDownloadUrl(apk);
            item.setOnClickListener(downloadClick);
            downloadButton.setOnClickListener(downloadClick);

            videoApkListLayout.addView(item);
        }
        videoApkListLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Turns the response into VideoApk entries using the first non-empty value among several
     * alternative key names for each field. Non-object elements and entries with no name, icon or
     * link are skipped. A nameless entry gets a fixed prefix plus its one-based index, so element
     * 2 ends in 3.
     */
    private List<VideoApk> parseVideoApkList(JSONObject json) {
        List<VideoApk> list = new ArrayList<>();
        JSONArray array = findVideoApkArray(json);
        if (array == null) {
            return list;
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            String name = firstNonEmpty(item, "name", "title", "app_name", "apk_name");
            String iconUrl = normalizeUrl(firstNonEmpty(item, "icon", "icon_url", "img", "image", "logo"));
            String downloadUrl = normalizeUrl(firstNonEmpty(item, "download_url", "url", "link", "apk_url", "download"));
            if (TextUtils.isEmpty(name) && TextUtils.isEmpty(iconUrl) && TextUtils.isEmpty(downloadUrl)) {
                continue;
            }
            list.add(new VideoApk(TextUtils.isEmpty(name) ? "应用" + (i + 1) : name, iconUrl, downloadUrl));
        }
        return list;
    }

    /**
     * Looks for an array at the top level first, then inside a "data" object. If "data" is itself
     * an array it is returned directly, and optJSONObject then finds nothing to descend into.
     */
    private JSONArray findVideoApkArray(JSONObject json) {
        JSONArray direct = firstArray(json, "list", "items", "data");
        if (direct != null) {
            return direct;
        }
        JSONObject data = json.optJSONObject("data");
        if (data == null) {
            return null;
        }
        return firstArray(data, "list", "items", "data", "apk_list", "apks");
    }

    /**
     * Returns the first key whose value is a JSON array, in the order given, or null when none
     * matches.
     */
    private JSONArray firstArray(JSONObject json, String... keys) {
        for (String key : keys) {
            JSONArray array = json.optJSONArray(key);
            if (array != null) {
                return array;
            }
        }
        return null;
    }

    /**
     * Trims each candidate and falls through blank strings. For example, a "name" of "  " with a
     * "title" of "Foo" yields "Foo", and no match returns "".
     */
    private String firstNonEmpty(JSONObject json, String... keys) {
        for (String key : keys) {
            String value = json.optString(key, "").trim();
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    private String normalizeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String value = url.trim();
        if (value.startsWith("//")) {
            return "https:" + value;
        }
        if (value.startsWith("/")) {
            return ApiConstants.currentBaseUrl() + value;
        }
        return value;
    }

    /**
     * First step of the QR flow: asks the server whether the entry should show. A true flag chains
     * into requestWelfareQrImage, and every other outcome clears the QR UI and dismisses the
     * dialog.
     */
    private void checkWelfareAppVisibility() {
        if (welfareQrRequestInProgress) {
            return;
        }
        welfareQrRequestInProgress = true;
        OkHttpClient client = SecureOkHttpClient.newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.SHOW_COLLECT_CODE)
                .get()
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                welfareQrRequestInProgress = false;
                welfareQrEnabledByApi = false;
                runOnUiThreadIfAdded(() -> clearWelfareQrUi(true));
                Log.e("WelfareFragment", "检查更多福利入口可见性失败: " + e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try {
                    if (!response.isSuccessful() || response.body() == null) {
                        welfareQrRequestInProgress = false;
                        welfareQrEnabledByApi = false;
                        runOnUiThreadIfAdded(() -> clearWelfareQrUi(true));
                        return;
                    }
                    String body = response.body().string();
                    Log.d("WelfareFragment", "更多福利入口检查响应: " + body);
                    JSONObject json = new JSONObject(body);
                    // The show flag may sit at any depth, or inside a string that holds JSON, so
                    // findJsonValue searches the whole tree.
                    Object showValue = findJsonValue(json, "show");
                    welfareQrEnabledByApi = isEnabledFlag(showValue);
                    if (welfareQrEnabledByApi) {
                        // The in-progress flag stays set while the poster request runs;
                        // requestWelfareQrImage clears it.
                        requestWelfareQrImage();
                    } else {
                        welfareQrRequestInProgress = false;
                        runOnUiThreadIfAdded(() -> clearWelfareQrUi(true));
                    }
                } catch (Exception e) {
                    welfareQrRequestInProgress = false;
                    welfareQrEnabledByApi = false;
                    runOnUiThreadIfAdded(() -> clearWelfareQrUi(true));
                    Log.e("WelfareFragment", "解析更多福利入口响应异常: " + e.getMessage());
                } finally {
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });
    }

    /**
     * Second step: fetches the poster and accepts it in three forms, tried in order: raw image
     * bytes, a Base64 image found in JSON, or an http(s) image link in JSON that is downloaded
     * next.
     */
    private void requestWelfareQrImage() {
        OkHttpClient client = SecureOkHttpClient.newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.WELFARE_QR_POSTER)
                .get()
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                welfareQrRequestInProgress = false;
                Log.e("WelfareFragment", "获取福利二维码失败: " + e.getMessage());
                runOnUiThreadIfAdded(() -> clearWelfareQrUi(true));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    if (!response.isSuccessful() || response.body() == null) {
                        Log.e("WelfareFragment", "获取福利二维码失败: HTTP " + response.code());
                        runOnUiThreadIfAdded(() -> clearWelfareQrUi(true));
                        return;
                    }
                    // The endpoint may return raw image bytes or JSON describing the image
                    byte[] bytes = response.body().bytes();
                    Bitmap directImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (directImage != null) {
                        showWelfareQrBitmap(directImage, "");
                        return;
                    }

                    // Bytes that are not an image are read as UTF-8 JSON; a body that is not JSON
                    // throws and lands in the catch.
                    JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                    String imgValue = firstJsonString(json, "img", "image", "image_url", "poster", "poster_url", "qrcode", "qr_code", "qr_url");
                    String downloadUrl = firstJsonString(json, "download_url", "url", "link", "apk_url", "download");
                    // An inline Base64 image is preferred. Only when it does not decode is
                    // imgValue treated as an http(s) link to fetch.
                    Bitmap base64Image = decodeBase64Bitmap(imgValue);
                    if (base64Image != null) {
                        showWelfareQrBitmap(base64Image, downloadUrl);
                        return;
                    }
                    if (isValidDownloadUrl(imgValue)) {
                        requestRemoteWelfareQrBitmap(imgValue, downloadUrl);
                        return;
                    }

                    Log.e("WelfareFragment", "福利二维码接口未返回可识别的图片数据");
                    runOnUiThreadIfAdded(() -> clearWelfareQrUi(true));
                } catch (Exception e) {
                    Log.e("WelfareFragment", "解析福利二维码响应失败", e);
                    runOnUiThreadIfAdded(() -> clearWelfareQrUi(true));
                } finally {
                    // Cleared here, so a follow-up remote image download is not covered by the
                    // flag.
                    welfareQrRequestInProgress = false;
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });
    }

    /**
     * Third step, used only when the poster JSON points at an image URL. It downloads the image
     * and keeps the download link found alongside it; an undecodable body clears the QR UI.
     */
    private void requestRemoteWelfareQrBitmap(String imageUrl, String downloadUrl) {
        OkHttpClient client = SecureOkHttpClient.newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(imageUrl)
                .get()
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("WelfareFragment", "下载福利二维码图片失败: " + e.getMessage());
                runOnUiThreadIfAdded(() -> clearWelfareQrUi(true));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    if (!response.isSuccessful() || response.body() == null) {
                        runOnUiThreadIfAdded(() -> clearWelfareQrUi(true));
                        return;
                    }
                    byte[] bytes = response.body().bytes();
                    Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (image == null) {
                        runOnUiThreadIfAdded(() -> clearWelfareQrUi(true));
                        return;
                    }
                    showWelfareQrBitmap(image, downloadUrl);
                } catch (Exception e) {
                    Log.e("WelfareFragment", "解析福利二维码图片失败", e);
                    runOnUiThreadIfAdded(() -> clearWelfareQrUi(true));
                } finally {
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });
    }

    /**
     * Final step, run on the main thread. It stores the bitmap and the link (the link is kept only
     * when it is http or https), then hands off to the daily dialog check. If the server flag has
     * since turned false, the QR UI is cleared instead.
     */
    private void showWelfareQrBitmap(Bitmap bitmap, String downloadUrl) {
        runOnUiThreadIfAdded(() -> {
            if (!welfareQrEnabledByApi || bitmap == null) {
                clearWelfareQrUi(true);
                return;
            }
            welfareQrBitmap = bitmap;
            welfareDownloadUrl = isValidDownloadUrl(downloadUrl) ? downloadUrl.trim() : "";
            if (moreWelfareQrImage != null) {
                moreWelfareQrImage.setImageBitmap(bitmap);
            }
            checkAndShowWelfareGuideDialog();
        });
    }

    /**
     * Returns the first key with a non-blank value found anywhere in the tree. The value passes
     * through normalizeUrl whatever it holds, and "" is returned when nothing matches.
     */
    private String firstJsonString(JSONObject json, String... keys) {
        for (String key : keys) {
            Object value = findJsonValue(json, key);
            if (value != null && value != JSONObject.NULL) {
                String text = String.valueOf(value).trim();
                if (!TextUtils.isEmpty(text)) {
                    return normalizeUrl(text);
                }
            }
        }
        return "";
    }

    // Depth-first search for a key, also descending into strings that hold JSON
    private Object findJsonValue(Object node, String key) {
        // A direct key on the current object wins over any nested match; children are then tried
        // in the object's key order and arrays in index order. For {"a":{"show":0},"show":1} the
        // result is 1, and JSON null values are skipped. A string that fails to parse yields null.
        if (node instanceof JSONObject) {
            JSONObject json = (JSONObject) node;
            if (json.has(key) && !json.isNull(key)) {
                return json.opt(key);
            }
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String childKey = iterator.next();
                Object value = findJsonValue(json.opt(childKey), key);
                if (value != null && value != JSONObject.NULL) {
                    return value;
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                Object value = findJsonValue(array.opt(i), key);
                if (value != null && value != JSONObject.NULL) {
                    return value;
                }
            }
        } else if (node instanceof String) {
            String text = ((String) node).trim();
            try {
                if (text.startsWith("{")) {
                    return findJsonValue(new JSONObject(text), key);
                }
                if (text.startsWith("[")) {
                    return findJsonValue(new JSONArray(text), key);
                }
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Accepts true, any number whose int value is 1, and the strings "1" or "true" in any case. So
     * 1.9 gives true because intValue truncates it to 1, while "yes", 2 and null give false.
     */
    private boolean isEnabledFlag(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() == 1;
        }
        String text = value == null ? "" : String.valueOf(value).trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    /**
     * Hides the entry and drops the stored bitmap and link. It is called with true on every
     * failure path, so a guide dialog that is already open also closes.
     */
    private void clearWelfareQrUi(boolean dismissDialog) {
        welfareQrBitmap = null;
        welfareDownloadUrl = "";
        if (moreWelfareQrImage != null) {
            moreWelfareQrImage.setImageDrawable(null);
        }
        if (llMoreWelfare != null) {
            llMoreWelfare.setVisibility(View.GONE);
        }
        if (dismissDialog && welfareGuideDialog != null) {
            welfareGuideDialog.dismiss();
        }
    }

    /**
     * Anything up to and including the first comma is dropped, so both bare Base64 and a data URI
     * decode. A decode error gives null, and so do bytes that are not an image, because
     * decodeByteArray returns null for them.
     */
    private Bitmap decodeBase64Bitmap(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            String base64 = value.trim();
            // Strip a data URI prefix such as "data:image/png;base64,"
            int commaIndex = base64.indexOf(',');
            if (commaIndex >= 0) {
                base64 = base64.substring(commaIndex + 1);
            }
            byte[] imageBytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        } catch (IllegalArgumentException e) {
            Log.e("WelfareFragment", "福利二维码 Base64 解码失败", e);
            return null;
        }
    }

    private boolean isValidDownloadUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url.trim()).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Opens the stored poster link in an external viewer. An invalid link shows a toast, and a
     * missing handler is caught and reported with a toast.
     */
    private void openWelfareDownloadUrl() {
        if (!isValidDownloadUrl(welfareDownloadUrl)) {
            Toast.makeText(getContext(), "下载地址暂不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(welfareDownloadUrl)));
        } catch (Exception e) {
            Log.e("WelfareFragment", "打开福利下载地址失败", e);
            Toast.makeText(getContext(), "无法打开浏览器", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same checks as openWelfareDownloadUrl, applied to a list entry's link; a null entry is
     * treated as having no link.
     */
    private void openVideoApkDownloadUrl(VideoApk apk) {
        String downloadUrl = apk == null ? "" : apk.getDownloadUrl();
        if (!isValidDownloadUrl(downloadUrl)) {
            Toast.makeText(getContext(), "下载地址暂不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
        } catch (Exception e) {
            Log.e("WelfareFragment", "打开应用下载地址失败", e);
            Toast.makeText(getContext(), "无法打开浏览器", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Activity presence is checked when posting, and isAdded plus the view are checked again when
     * the action runs, because the fragment can detach in between; in that case the action is
     * dropped silently.
     */
    private void runOnUiThreadIfAdded(Runnable action) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            if (isAdded() && getView() != null) {
                action.run();
            }
        });
    }

    /**
     * Needs both the server flag and a loaded bitmap. If the dialog was already shown today, the
     * entry is revealed directly; otherwise the dialog is offered.
     */
    private void checkAndShowWelfareGuideDialog() {
        if (!welfareQrEnabledByApi || welfareQrBitmap == null) {
            return;
        }
        if (hasShownQrDialogToday()) {
            if (llMoreWelfare != null) {
                llMoreWelfare.setVisibility(View.VISIBLE);
            }
            return;
        }
        showWelfareGuideDialog();
    }

    /**
     * Compares today's formatted date string with the stored one, so the answer flips at local
     * midnight. A detached fragment reports false.
     */
    private boolean hasShownQrDialogToday() {
        if (getContext() == null) {
            return false;
        }
        String lastShownDate = requireContext()
                .getSharedPreferences(WELFARE_UI_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_QR_DIALOG_DATE, "");
        return currentDate().equals(lastShownDate);
    }

    /**
     * Writes asynchronously with apply; the stored value is a plain date string, not a timestamp.
     */
    private void markQrDialogShownToday() {
        if (getContext() == null) {
            return;
        }
        requireContext()
                .getSharedPreferences(WELFARE_UI_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_QR_DIALOG_DATE, currentDate())
                .apply();
    }

    /**
     * Uses the device's default locale and time zone, so "today" follows the device clock.
     */
    private String currentDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    /**
     * Builds the guide dialog with the QR bitmap on a transparent window. isGuideDialogShowing
     * stops a second copy while one is open, and the dismiss listener resets it.
     */
    private void showWelfareGuideDialog() {
        if (getActivity() == null || isGuideDialogShowing) {
            return;
        }

        isGuideDialogShowing = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_welfare_guide, null);

        ImageView qrImage = dialogView.findViewById(R.id.iv_dialog_qrcode);
        qrImage.setImageBitmap(welfareQrBitmap);

        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        welfareGuideDialog = dialog;

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Back presses and outside taps do not close it; the confirm button, clearWelfareQrUi or
        // onDestroyView dismiss it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnDismissListener(d -> {
            isGuideDialogShowing = false;
            // The reference is cleared only if it still points at this dialog, so a newer dialog's
            // field is left alone.
            if (welfareGuideDialog == dialog) {
                welfareGuideDialog = null;
            }
        });

        dialogView.findViewById(R.id.btn_dialog_confirm).setOnClickListener(v -> {
            dialog.dismiss();
            if (llMoreWelfare != null) {
                llMoreWelfare.setVisibility(View.VISIBLE);
            }
        });

        // Taps on the dialog body outside the confirm button open the download link.
        dialogView.setOnClickListener(v -> openWelfareDownloadUrl());

        ImmersiveUtil.showImmersive(dialog);
        // The date is recorded when the dialog is built and handed off, not on confirm, so it will
        // not be offered again today even if it is never confirmed.
        markQrDialogShownToday();
    }

}
