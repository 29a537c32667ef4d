/*
 * Shows the cash balance and lets the user withdraw it in fixed amount tiers, plus a reward-ad
 * button with a cooldown and a rotating bottom ad. Tier amounts and per-tier maximum counts come
 * from UserDataManager through WithdrawConfig.parse and are rebuilt into a three-column grid. A
 * tier is selectable only after every earlier tier is used up. Each wallet refresh reloads the
 * config, rebuilds the grid, redraws the balance and reschedules polling. A withdrawal refreshes
 * the wallet, checks it locally, posts to a channel-specific endpoint and shows a result dialog,
 * with the withdrawInFlight and pageResumed flags guarding every asynchronous callback.
 */
package com.raldetra.print;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.raldetra.print.ads.AdReporter;
import com.raldetra.print.ads.PageAdLoadHelper;
import com.raldetra.print.data.WalletSnapshot;
import com.raldetra.print.data.WithdrawConfig;
import com.raldetra.print.data.WithdrawSelection;
import com.raldetra.print.net.ApiConstants;
import com.raldetra.print.net.SecureOkHttpClient;
import com.raldetra.print.util.AdCountdownUtil;
import com.raldetra.print.util.CoinTextAnimator;
import com.raldetra.print.util.DailyRefreshTicker;
import com.raldetra.print.util.ImmersiveUtil;
import com.raldetra.print.util.TodayCoinManager;
import com.raldetra.print.util.WalletManager;
import com.raldetra.print.util.WeChatTransferManager;
import com.windmill.sdk.banner.WMBannerView;
import com.windmill.sdk.natives.WMNativeAd;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Every handler here is bound to the main looper, so ticker, loading and wallet callbacks all run
 * on the UI thread; only the OkHttp response callback runs elsewhere and hops back with
 * runOnUiThread.
 */
public class WithdrawActivity extends AppCompatActivity {
    private static final String TAG = "WithdrawActivity";
    /**
     * Poll interval used while a withdrawal is pending or a tier has awaiting counts; otherwise
     * scheduleWalletRefresh waits 180000 ms (three minutes).
     */
    private static final long PENDING_WALLET_POLL_MS = 3000L;
    /**
     * The spinner is posted with this delay, so a withdrawal that finishes within 150 ms never
     * shows it.
     */
    private static final long LOADING_SHOW_DELAY_MS = 150L;
    /**
     * Once the spinner has appeared, finishWithdraw keeps it up for at least this long so it does
     * not flicker.
     */
    private static final long LOADING_MIN_VISIBLE_MS = 650L;
    private TextView walletHint;
    private TextView withdrawButton;
    private View withdrawButtonLoading;
    private ImageView payIcon;
    private TextView payTitle;
    private TextView moreWelfareButton;
    private String moreWelfareText;
    private ColorStateList moreWelfareTint;
    private FrameLayout bannerContainer;
    private WMBannerView bannerView;
    private WMNativeAd nativeAd;
    private FrameLayout nativeContainer;
    /**
     * Set when the reward ad starts and cleared only in finishMoreWelfareAd, so repeated taps
     * during one ad are ignored.
     */
    private boolean moreWelfareAdInFlight;
    /**
     * Zero means the spinner was never shown for the current withdrawal; finishWithdraw then skips
     * the minimum-visible wait.
     */
    private long withdrawLoadingStartMs;
    /**
     * Forced refresh so the wallet is re-read from the server rather than from any cached state.
     */
    private final DailyRefreshTicker dailyRefresh = new DailyRefreshTicker(() -> fetchTodayMoney(true));
    private final OkHttpClient client = SecureOkHttpClient.create();
    private TextView balanceText, todayText;
    private LinearLayout amountContainer;
    private final Handler loadingHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs after LOADING_SHOW_DELAY_MS; the guard drops it if the withdrawal already ended or the
     * page is closing.
     */
    private final Runnable showLoading = () -> {
        if (!this.withdrawInFlight || isFinishing() || isDestroyed()) return;
        withdrawLoadingStartMs = SystemClock.elapsedRealtime();
        // The label is cleared here and restored by refreshBalance when setWithdrawLoading(false)
        // runs.
        withdrawButton.setText("");
        withdrawButtonLoading.setVisibility(View.VISIBLE);
    };
    private final Handler countdownHandler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every second while the page is resumed, refreshing the cooldown label and
     * today's coins; startCountdownTicker begins it and onPause removes it.
     */
    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            updateCountdownUi();
            CoinTextAnimator.setTodayCoins(todayText, TodayCoinManager.getTodayCoins(WithdrawActivity.this));
            countdownHandler.postDelayed(this, 1000L);
        }
    };
    /**
     * A new instance is made in each onResume; onPause unregisters walletListener through this
     * same instance.
     */
    private UserDataManager walletUser;
    /**
     * True between onResume and onPause; asynchronous callbacks check it before polling or loading
     * ads.
     */
    private boolean pageResumed;
    /**
     * True from the tap on the withdraw button until finishWithdraw's delayed task runs; it blocks
     * polling, tier taps and a second withdrawal.
     */
    private boolean withdrawInFlight;

    /**
     * One entry per grid card, in the same order as visibleAmounts; cleared and refilled on every
     * rebuild.
     */
    private final List<OptionView> optionViews = new ArrayList<>();
    private final List<Integer> configuredAmounts = new ArrayList<>();
    /**
     * Maximum withdrawal count per tier in cents; a tier missing here is treated as count 0 by the
     * lookups below.
     */
    private final Map<Integer, Integer> maxCountByAmount = new HashMap<>();
    /**
     * Copy of configuredAmounts used for the grid; its order defines which tier must be finished
     * before the next unlocks.
     */
    private final List<Integer> visibleAmounts = new ArrayList<>();
    /**
     * Current selection in cents; the initial 30 is only a hint that WithdrawSelection.choose may
     * replace on the first grid build.
     */
    private int selectedCents = 30;

    private final Handler walletHandler = new Handler(Looper.getMainLooper());
    /**
     * Reacts to keys starting with "wallet_" and to a null key, which SharedPreferences reports
     * when the file is cleared.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener walletListener = (preferences, key) -> {
        // Posting defers the redraw to the main handler, and the check inside skips it once the
        // page has paused or is closing.
        if (key == null || key.startsWith("wallet_")) walletHandler.post(() -> {
            if (!isFinishing() && !isDestroyed() && pageResumed) refreshBalance();
        });
    };
    /**
     * Scheduled by scheduleWalletRefresh; it is skipped while paused or withdrawing, and the
     * refresh it starts schedules the next tick.
     */
    private final Runnable walletTicker = new Runnable() {
        @Override
        public void run() {
            if (pageResumed && !withdrawInFlight) fetchTodayMoney(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        // The same immersive call is repeated in onResume and on regaining focus, because system
        // UI can reappear after dialogs or other activities.
        ImmersiveUtil.keepOnlyAppTabBar(this, true, false);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        balanceText = findViewById(R.id.tv_cash_balance);
        todayText = findViewById(R.id.tv_today_estimate);
        // Depends on the layout nesting: the tappable row is the grandparent of the today-estimate
        // text.
        View todayMoneyLayout = (View) todayText.getParent().getParent();
        todayMoneyLayout.setOnClickListener(v -> startActivity(new Intent(this, TodayCoinDetailActivity.class)));
        withdrawButton = findViewById(R.id.btn_immediate_withdraw);
        withdrawButtonLoading = findViewById(R.id.withdraw_button_loading);
        payIcon = findViewById(R.id.iv_pay_icon);
        payTitle = findViewById(R.id.tv_pay_title);
        moreWelfareButton = findViewById(R.id.btn_more_welfare);
        // The original label and tint are saved so updateCountdownUi can restore them after
        // showing the cooldown text and grey tint.
        moreWelfareText = moreWelfareButton.getText().toString();
        moreWelfareTint = moreWelfareButton.getBackgroundTintList();
        bannerContainer = findViewById(R.id.banner_ad_container);
        // Both ad fields share one container; loadAds treats any child in it as an ad already
        // present.
        nativeContainer = bannerContainer;
        amountContainer = findViewById(R.id.withdraw_amount_container);

        findViewById(R.id.ll_cash_balance).setOnClickListener(v -> {
            Intent intent = new Intent(this, WithdrawDetailActivity.class);
            startActivity(intent);
        });

        withdrawButton.setOnClickListener(v -> performWithdraw());
        moreWelfareButton.setOnClickListener(v -> {
            if (moreWelfareAdInFlight) return;
            // Tapping during the cooldown only redraws the label; the countdown is started later
            // by finishMoreWelfareAd, not here.
            if (AdCountdownUtil.isInCountdown(WithdrawActivity.this, "withdraw_more_welfare")) {
                updateCountdownUi();
                return;
            }
            moreWelfareAdInFlight = true;
            updateCountdownUi();
            // A reward callback forces a wallet refresh; finishMoreWelfareAd is passed as the
            // completion callback that clears the in-flight flag.
            PageAdLoadHelper.showRewardOrInterstitial(
                    WithdrawActivity.this,
                    "YOUR_REWARD_PLACEMENT_ID",
                    "YOUR_INTERSTITIAL_PLACEMENT_ID",
                    "withdraw",
                    "提现页更多福利",
                    amount -> fetchTodayMoney(true),
                    WithdrawActivity.this::finishMoreWelfareAd);
        });

        // Builds the grid from locally stored config before any network call, so the page is
        // usable at once; onResume repeats this with fresh data.
        loadWithdrawConfig();
        applyConfigToViews();
        applyLoginTypeUi();
        refreshBalance();
        updateCountdownUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        pageResumed = true;
        dailyRefresh.start();
        walletUser = new UserDataManager(this);
        walletUser.registerWalletListener(walletListener);
        // Drops any poll left over from before the pause; fetchTodayMoney below reschedules it
        // once its refresh returns.
        walletHandler.removeCallbacks(walletTicker);
        ImmersiveUtil.keepOnlyAppTabBar(this, true, false);
        loadWithdrawConfig();
        applyConfigToViews();
        applyLoginTypeUi();
        refreshBalance();
        fetchTodayMoney(true);
        startCountdownTicker();
        loadAds();
        // When the security config refresh returns, the tiers are rebuilt because stored withdraw
        // settings may have changed; the callback is moved to the UI thread first.
        AdReporter.refreshSecurityConfig(this, new UserDataManager(this).getUserId(), () -> runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            loadWithdrawConfig();
            applyConfigToViews();
        }));
    }

    @Override
    protected void onPause() {
        pageResumed = false;
        dailyRefresh.stop();
        // walletUser is null only if onPause runs without a prior onResume, hence the check.
        if (walletUser != null) walletUser.unregisterWalletListener(walletListener);
        walletHandler.removeCallbacks(walletTicker);
        countdownHandler.removeCallbacks(countdownRunnable);
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) ImmersiveUtil.keepOnlyAppTabBar(this, true, false);
    }

    /**
     * Reads the raw stored tier amounts and counts, parses them, and replaces both collections; a
     * tier listed twice keeps the count of its last entry.
     */
    private void loadWithdrawConfig() {
        UserDataManager user = new UserDataManager(this);
        List<WithdrawConfig.Option> options = WithdrawConfig.parse(
                user.getWithdrawMoney(), user.getWithdrawNum());
        configuredAmounts.clear();
        maxCountByAmount.clear();
        for (WithdrawConfig.Option option : options) {
            configuredAmounts.add(option.cents);
            maxCountByAmount.put(option.cents, option.count);
        }
    }

    /**
     * Rebuilds the whole grid from configuredAmounts; any existing cards and their listeners are
     * discarded. For five tiers it makes a row of three cards and a row of two cards plus one
     * spacer.
     */
    private void applyConfigToViews() {
        visibleAmounts.clear();
        visibleAmounts.addAll(configuredAmounts);
        optionViews.clear();
        amountContainer.removeAllViews();

        LinearLayout row = null;
        // The column index is taken modulo 3 and a new row starts at every column 0, so each row
        // holds at most three cards.
        for (int index = 0; index < visibleAmounts.size(); index++) {
            int column = index % 3;
            if (column == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // dp rounds to pixels, so at density 2.75 this margin becomes Math.round(16.5) =
                // 17 px.
                rowParams.bottomMargin = dp(6);
                amountContainer.addView(row, rowParams);
            }
            int cents = visibleAmounts.get(index);
            ViewGroup card = (ViewGroup) getLayoutInflater().inflate(
                    R.layout.item_withdraw_amount, row, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, dp(74), 1f);
            // Inner margins only: the first card has no start margin and the third has no end
            // margin, so the row edges stay flush.
            params.setMarginStart(column == 0 ? 0 : dp(6));
            params.setMarginEnd(column == 2 ? 0 : dp(6));
            row.addView(card, params);

            OptionView option = new OptionView(card);
            // The amount is stored as the card tag; selectAmount and applySequentialLockState read
            // it back to match cards to tiers.
            card.setTag(cents);
            option.amount.setText(formatAmount(cents) + "元");
            card.setOnClickListener(v -> {
                // Taps are ignored during a withdrawal so the amount captured by performWithdraw
                // cannot change under it.
                if (withdrawInFlight) return;
                if (!isAmountUnlocked(cents)) {
                    Toast.makeText(this, "请先完成前一档金额的提现次数", Toast.LENGTH_SHORT).show();
                    return;
                }
                selectAmount(cents);
                applySequentialLockState();
            });
            optionViews.add(option);
        }

        // Pads a partial last row with empty weighted views so its cards keep one-third width;
        // with four tiers, two spacers are added.
        if (row != null && visibleAmounts.size() % 3 != 0) {
            for (int index = visibleAmounts.size() % 3; index < 3; index++) {
                row.addView(new View(this), new LinearLayout.LayoutParams(
                        0, dp(74), 1f));
            }
        }
        // The button is enabled only when tiers exist and no withdrawal is running; refreshBalance
        // may override this afterwards.
        withdrawButton.setEnabled(!visibleAmounts.isEmpty() && !withdrawInFlight);
        // Re-selects after each rebuild so a selection that became locked or exhausted moves to a
        // usable tier.
        selectAmount(preferredAmount());
        applySequentialLockState();
    }

    /**
     * WithdrawSelection.choose receives the tiers, the current pick and a predicate that accepts a
     * tier only if it is unlocked and still has remaining count.
     */
    private int preferredAmount() {
        return WithdrawSelection.choose(
                visibleAmounts,
                selectedCents,
                cents -> isAmountUnlocked(cents) && remainingCount(cents) > 0);
    }

    /**
     * Highlights the card whose tag equals cents and refreshes every card's count and lock icon;
     * the highlight drawable depends on the login channel.
     */
    private void selectAmount(int cents) {
        boolean alipayLogin = new UserDataManager(this).isAlipayLogin();
        selectedCents = cents;
        for (OptionView option : optionViews) {
            Object tag = option.root.getTag();
            // Cards without an Integer tag can never be selected and skip the count update below.
            boolean selected = tag instanceof Integer && ((Integer) tag) == cents;
            option.root.setBackgroundResource(selected
                    ? (alipayLogin ? R.drawable.withdraw_amount_selected_alipay
                    : R.drawable.withdraw_amount_selected_wechat)
                    : R.drawable.withdraw_amount_normal);
            int color = selected ? Color.WHITE : 0xFF666666;
            option.amount.setTextColor(color);
            option.count.setTextColor(color);
            if (tag instanceof Integer) {
                int amount = (Integer) tag;
                int remaining = remainingCount(amount);
                boolean unlocked = isAmountUnlocked(amount);
                option.count.setText("剩余" + remaining + "次");
                // Dims cards by remaining count only; applySequentialLockState then dims locked
                // cards as well.
                option.root.setAlpha(remaining > 0 ? 1f : 0.5f);
                if (option.lock != null) option.lock.setVisibility(unlocked ? View.GONE : View.VISIBLE);
            }
        }
    }

    private void applyLoginTypeUi() {
        boolean alipay = new UserDataManager(this).isAlipayLogin();
        payIcon.setImageResource(alipay ? R.drawable.ic_alipay_blue : R.drawable.ic_wechat_pay_check);
        payTitle.setText(alipay ? "支付宝提现" : "微信提现");
        withdrawButton.setBackgroundResource(alipay
                ? R.drawable.withdraw_button_background_alipay
                : R.drawable.withdraw_button_background_wechat);
    }

    // Withdraw counts only apply when the wallet belongs to the current login channel.
    @NonNull private WalletSnapshot countsWallet() {
        // Built fresh on each call, so every count check reads the latest stored wallet.
        UserDataManager user = new UserDataManager(this);
        WalletSnapshot wallet = user.getWalletSnapshot();
        String channel = user.isAlipayLogin() ? "alipay" : "wechat";
        // The channel comparison means a wallet recorded under the other login channel yields
        // empty data instead of that channel's counts.
        return channel.equals(wallet.withdrawChannel) ? wallet : new WalletSnapshot(new JsonObject());
    }

    private int remainingCount(int cents) {
        WalletSnapshot wallet = countsWallet();
        // Passes the configured maximum, or 0 for an unknown tier, to
        // WalletSnapshot.remainingCount.
        return wallet.remainingCount(cents, maxCountByAmount.getOrDefault(cents, 0));
    }

    /**
     * A tier is unlocked only when every tier before it in visibleAmounts is completed. With tiers
     * 30, 100, 200, the 200 tier needs both 30 and 100 done.
     */
    private boolean isAmountUnlocked(int cents) {
        // For an amount not in the list indexOf gives -1, the loop does not run, and the final
        // check returns false.
        int index = visibleAmounts.indexOf(cents);
        WalletSnapshot wallet = countsWallet();
        for (int i = 0; i < index; i++) {
            int previous = visibleAmounts.get(i);
            if (!wallet.completedTier(previous, maxCountByAmount.getOrDefault(previous, 0))) return false;
        }
        // The first tier has index 0, so it is unlocked whenever it is present.
        return index >= 0;
    }

    private String countLabel(int cents) {
        return "剩余" + remainingCount(cents) + "次";
    }

    /**
     * True if any visible tier has an awaiting count; refreshBalance and scheduleWalletRefresh use
     * it to choose the hint and the fast poll.
     */
    private boolean hasAwaitingCounts() {
        for (int amount : visibleAmounts) {
            WalletSnapshot wallet = countsWallet();
            if (wallet.awaitingCount(amount) > 0) return true;
        }
        return false;
    }

    /**
     * Applies lock state to every card: locked cards are disabled and show the lock icon, and a
     * card is fully opaque only when it is unlocked and has counts left.
     */
    private void applySequentialLockState() {
        for (OptionView option : optionViews) {
            Object tag = option.root.getTag();
            if (!(tag instanceof Integer)) continue;
            int amount = (Integer) tag;
            int remaining = remainingCount(amount);
            boolean unlocked = isAmountUnlocked(amount);
            option.root.setEnabled(unlocked);
            option.count.setText("剩余" + remaining + "次");
            option.root.setAlpha(unlocked && remaining > 0 ? 1f : 0.5f);
            if (option.lock != null) option.lock.setVisibility(unlocked ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Converts cents to yuan with two decimals, for example 30 becomes "0.30" and 1000 becomes
     * "10.00".
     */
    @NonNull private String formatAmount(int cents) {
        return new BigDecimal(cents).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP).toPlainString();
    }
    /**
     * Any existing tick is removed first, so at most one poll is queued at a time.
     */
    private void scheduleWalletRefresh() {
        walletHandler.removeCallbacks(walletTicker);
        // No poll is queued while paused, withdrawing or closing; onResume or finishWithdraw
        // starts the refresh cycle again.
        if (!pageResumed || withdrawInFlight || isFinishing() || isDestroyed()) return;
        WalletSnapshot wallet = new UserDataManager(this).getWalletSnapshot();
        // Polls every 3 s while a withdrawal is pending or a tier awaits arrival, otherwise every
        // three minutes.
        long delay = wallet.pending || hasAwaitingCounts()
                ? PENDING_WALLET_POLL_MS
                : 180_000L;
        walletHandler.postDelayed(walletTicker, delay);
    }

    private void refreshBalance() {
        UserDataManager user = new UserDataManager(this);
        WalletSnapshot wallet = user.getWalletSnapshot();
        String balance = user.getDisplayBalance();
        // An empty display balance is shown as "0.00".
        CoinTextAnimator.setBalance(balanceText, TextUtils.isEmpty(balance) ? "0.00" : balance);
        ((TextView) findViewById(R.id.tv_cash_balance_label)).setText("余额");
        CoinTextAnimator.setTodayCoins(todayText, TodayCoinManager.getTodayCoins(this));
        if (walletHint == null) walletHint = findViewById(R.id.tv_wallet_hint);
        String hint;
        // Hint priority, top down: receipt confirmation needed, pending withdrawal, awaiting tier,
        // instant withdrawal disabled, estimate not yet available, otherwise ready.
        if (wallet.canConfirmReceipt()) hint = "请前往微信确认收款";
        else if (wallet.pending) hint = "提现处理中，请勿重复申请";
        else if (hasAwaitingCounts()) hint = "前档提现待到账，到账后自动解锁下一档";
        else if (!wallet.instantEnabled) hint = "今日预估暂未开放提前提现";
        else if (!wallet.estimateAvailable) hint = "今日收益同步中";
        else hint = "今日预估已支持提前提现";
        walletHint.setText(hint);
        // During a withdrawal the button keeps its spinner state; setWithdrawLoading(false) clears
        // the flag before calling this so the label returns.
        if (!withdrawInFlight) {
            withdrawButton.setText(wallet.canConfirmReceipt()
                    ? "确认微信收款"
                    : (wallet.pending ? "提现处理中" : "立即提现"));
            // A pending wallet disables the button unless the receipt can be confirmed, because
            // the button then opens the confirmation flow.
            withdrawButton.setEnabled(!wallet.pending || wallet.canConfirmReceipt());
        }
    }

    private void fetchTodayMoney() { fetchTodayMoney(false); }

    /**
     * Every wallet refresh ends by rebuilding tiers from the latest stored config and queuing the
     * next poll.
     */
    private void fetchTodayMoney(boolean force) {
        WalletManager.refresh(this, force, (wallet, error) -> {
            // The refresh may return after the user has left, so all UI work is skipped once the
            // activity is finishing.
            if (isFinishing() || isDestroyed()) return;
            loadWithdrawConfig();
            applyConfigToViews();
            refreshBalance();
            // Runs after refreshBalance so a refresh error replaces the hint it just set.
            if (error != null) walletHint.setText(error);
            selectAmount(preferredAmount());
            applySequentialLockState();
            // This keeps polling going: each refresh result schedules the next walletTicker.
            scheduleWalletRefresh();
        });
    }

    /**
     * Re-reads the wallet before sending anything so pending state and limits are checked against
     * server data.
     */
    private void performWithdraw() {
        if (withdrawInFlight) return;
        // Captured before the asynchronous refresh, whose grid rebuild may move selectedCents to
        // another tier; submitWithdraw checks this captured amount.
        int amount = selectedCents;
        // Sets withdrawInFlight, which blocks tier taps and polling; every exit path below must
        // pass through finishWithdraw to clear it.
        setWithdrawLoading(true);
        WalletManager.refresh(this, true, (wallet, error) -> {
            if (isFinishing() || isDestroyed()) return;
            loadWithdrawConfig();
            applyConfigToViews();
            refreshBalance();
            scheduleWalletRefresh();
            // A null wallet without an error still ends in the failure dialog, using a default
            // message.
            if (error != null || wallet == null) {
                finishWithdraw(() -> showWithdrawResultDialog(
                        "余额刷新失败", error == null ? "请稍后重试" : error, false));
                return;
            }
            // With a withdrawal already pending, no new request is sent: the user either confirms
            // receipt or is told to wait.
            if (wallet.pending) {
                finishWithdraw(() -> {
                    if (wallet.canConfirmReceipt()) {
                        // launchConfirmPage returns null on success or an error text, which is
                        // then shown in a dialog.
                        String confirmError = WeChatTransferManager.launchConfirmPage(this, wallet.packageInfo);
                        if (confirmError != null) {
                            showWithdrawResultDialog("待确认收款", confirmError, false);
                        }
                    } else {
                        showWithdrawResultDialog("提现处理中", "已有提现申请，请等待处理结果", false);
                    }
                });
                return;
            }
            // The local limit check shows the withdrawable amount from the refreshed wallet when
            // the selected tier exceeds it.
            if (!wallet.canWithdraw(amount)) {
                finishWithdraw(() -> showWithdrawResultDialog(
                        "额度不足",
                        "当前可提现 " + wallet.withdrawableMoney + " 元，今日预估需等待平台同步",
                        false));
                return;
            }
            submitWithdraw(amount);
        });
    }

    /**
     * Checks the captured amount against the freshly rebuilt tiers, then sends a form POST to the
     * endpoint for the current login channel.
     */
    private void submitWithdraw(int amount) {
        if (visibleAmounts.isEmpty()) {
            finishWithdraw(() -> Toast.makeText(this, "提现配置加载中，请稍后重试", Toast.LENGTH_SHORT).show());
            return;
        }
        // The tier list can change during the refresh; an amount no longer offered is refused
        // rather than sent.
        if (!visibleAmounts.contains(amount)) {
            finishWithdraw(() -> showWithdrawResultDialog(
                    "提现档位已更新", "请重新选择提现金额", false));
            return;
        }
        if (remainingCount(amount) <= 0) {
            finishWithdraw(() -> showWithdrawResultDialog(
                    "提现失败", "今日该金额提现次数已用完", false));
            return;
        }
        if (!isAmountUnlocked(amount)) {
            finishWithdraw(() -> showWithdrawResultDialog(
                    "提现失败", "请先完成前一档金额的提现次数", false));
            // Moves the selection to a usable tier so the next tap does not hit the same lock.
            selectAmount(preferredAmount());
            applySequentialLockState();
            return;
        }
        UserDataManager user = new UserDataManager(this);
        String requestUserId = user.getUserId();
        if (TextUtils.isEmpty(requestUserId)) {
            finishWithdraw(() -> showWithdrawResultDialog("提现失败", "请先登录账号", false));
            return;
        }
        // The channel is captured now so the response can detect a login change while the request
        // was out.
        boolean alipay = user.isAlipayLogin();
        FormBody.Builder form = new FormBody.Builder()
                .add("user_id", requestUserId)
                .add("money", String.valueOf(amount))
                .add("oaid", SmokeApplication.getOaidOrAndroidId(this))
                .add("packagename", "com.raldetra.print");
        Request request = new Request.Builder()
                .url(alipay ? ApiConstants.COLLECT_LOGIN_APPLY_WITHDRAW
                            : ApiConstants.PAYMENT_WECHAT_APPLY)
                .post(form.build()).build();
        // enqueue runs the request off the main thread; both callbacks return to the UI through
        // runOnUiThread before touching views.
        client.newCall(request).enqueue(new Callback() {
            // A network failure does not prove the request was not processed, so the dialog asks
            // the user to check the records instead of reporting failure.
            @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> finishWithdraw(() -> showWithdrawResultDialog(
                        "提现结果待核实", "网络异常，请先查看提现记录，确认结果后再操作", false)));
            }
            @Override public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // try-with-resources closes the response on every path, including the early
                // returns.
                try (Response res = response) {
                    // If the user, channel or login state changed while the request ran, the
                    // result is not shown because it belongs to another account.
                    if (!requestUserId.equals(user.getUserId())
                            || alipay != user.isAlipayLogin()
                            || !user.isLoggedIn()) {
                        runOnUiThread(() -> finishWithdraw(() ->
                                showWithdrawResultDialog("账号已切换", "请刷新页面查看当前账号", false)));
                        return;
                    }
                    // A missing body becomes an empty string, which makes the JSONObject
                    // constructor throw and leads to the catch block.
                    String body = res.body() != null ? res.body().string() : "";
                    Log.d(TAG, "提现接口已返回");
                    JSONObject json = new JSONObject(body);
                    // Only code 1 counts as success; a missing code defaults to 0 and takes the
                    // failure branch.
                    if (json.optInt("code", 0) != 1) {
                        String message = json.optString("msg", "提现失败，请稍后重试");
                        if (TextUtils.isEmpty(message)) message = "提现失败，请稍后重试";
                        String errorMessage = message;
                        runOnUiThread(() -> finishWithdraw(() ->
                                showWithdrawResultDialog("提现失败", errorMessage, false)));
                        return;
                    }
                    // state and package_info are read only from data and fall back to empty
                    // strings when it is absent.
                    JSONObject data = json.optJSONObject("data");
                    String state = data != null ? data.optString("state", "") : "";
                    String packageInfo = data != null ? data.optString("package_info", "") : "";
                    String message = json.optString("msg", "提现申请已提交");
                    if (TextUtils.isEmpty(message)) message = "提现申请已提交";
                    String resultMessage = message;
                    runOnUiThread(() -> finishWithdraw(() -> {
                        // The alipay channel always shows a success-styled dialog; its title
                        // depends on whether the server message equals the exact success text.
                        if (alipay) {
                            showWithdrawResultDialog("提现成功".equals(resultMessage)
                                            ? "提现成功" : "提现申请已提交",
                                    resultMessage, true);
                            return;
                        }
                        // "WAIT_USER_CONFIRM" means the transfer needs the user to confirm
                        // receipt, using package_info.
                        if ("WAIT_USER_CONFIRM".equals(state)) {
                            // Without package_info the confirm page cannot be opened, so the user
                            // is told to refresh and confirm instead of reapplying.
                            if (TextUtils.isEmpty(packageInfo)) {
                                showWithdrawResultDialog("待确认收款",
                                        "提现已受理，请刷新后确认收款，不要重复申请", false);
                                return;
                            }
                            String error = WeChatTransferManager.launchConfirmPage(WithdrawActivity.this, packageInfo);
                            if (error != null) {
                                showWithdrawResultDialog("待确认收款", error, false);
                            }
                        } else {
                            // Any other state is shown as success only for "SUCCESS"; every other
                            // value is shown as still processing.
                            showWithdrawResultDialog("SUCCESS".equals(state)
                                            ? "提现成功" : "提现处理中",
                                    resultMessage, true);
                        }
                    }));
                } catch (Exception e) {
                    // Covers JSON parsing and body read errors; the outcome is unknown, so the
                    // user is asked to check the records.
                    Log.e(TAG, "解析提现响应失败", e);
                    runOnUiThread(() -> finishWithdraw(() -> showWithdrawResultDialog(
                            "提现结果待核实", "提现响应异常，请先查看提现记录，确认结果后再操作", false)));
                }
            }
        });
    }

    /**
     * Every withdrawal exit goes through here: it clears loading state, runs the given UI action,
     * then forces a wallet refresh.
     */
    private void finishWithdraw(@NonNull Runnable after) {
        // Cancels a spinner that has not appeared yet, so a quick result never shows it.
        loadingHandler.removeCallbacks(showLoading);
        // If the spinner appeared at time t and 200 ms have passed, the wait is 650 - 200 = 450
        // ms; after 700 ms it is 0, and an unshown spinner also gives 0.
        long waitMs = withdrawLoadingStartMs == 0L ? 0L
                : Math.max(0L, LOADING_MIN_VISIBLE_MS
                - (SystemClock.elapsedRealtime() - withdrawLoadingStartMs));
        loadingHandler.postDelayed(() -> {
            if (isFinishing() || isDestroyed()) return;
            setWithdrawLoading(false);
            after.run();
            // The refresh runs after the result action, so counts and hints reflect the finished
            // withdrawal and polling restarts.
            fetchTodayMoney(true);
        }, waitMs);
    }

    /**
     * Builds a non-cancelable dialog from a custom layout that can be closed only with its confirm
     * button; the colour is blue on success and red otherwise.
     */
    private void showWithdrawResultDialog(String title, String message, boolean success) {
        if (isFinishing() || isDestroyed()) return;
        LayoutInflater inflater = getLayoutInflater();
        View content = inflater.inflate(R.layout.dialog_withdraw_result, null);
        int color = success ? 0xFF1976D2 : 0xFFE53935;
        View icon = content.findViewById(R.id.withdraw_result_icon);
        // Corner radius 38 dp on the icon background; roundedBackground converts it to pixels with
        // the display density.
        icon.setBackground(roundedBackground(color, 38));
        ImageView symbol = content.findViewById(R.id.withdraw_result_symbol);
        symbol.setImageResource(success
                ? R.drawable.ic_withdraw_result_info
                : R.drawable.ic_withdraw_result_error);
        TextView titleView = content.findViewById(R.id.withdraw_result_title);
        titleView.setText(title);
        titleView.setTextColor(color);
        TextView messageView = content.findViewById(R.id.withdraw_result_message);
        messageView.setText(message);
        TextView confirm = content.findViewById(R.id.withdraw_result_confirm);
        confirm.setBackground(roundedBackground(color, 12));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(content)
                .create();
        dialog.setCancelable(false);
        confirm.setOnClickListener(v -> dialog.dismiss());
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        // The window is sized after showImmersive because setLayout takes effect only once the
        // dialog window is shown.
        ImmersiveUtil.showImmersive(dialog);
        if (dialog.getWindow() != null) {
            // The width is the screen width minus 24 dp in total, for example 1080 - 66 = 1014 px
            // at density 2.75.
            int horizontal = Math.round(24f * getResources().getDisplayMetrics().density);
            dialog.getWindow().setLayout(
                    getResources().getDisplayMetrics().widthPixels - horizontal,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ImmersiveUtil.hideNavigationBar(dialog.getWindow());
        }
    }

    /**
     * Solid fill with the radius scaled to pixels; unlike dp(), the product is passed as a float
     * and not rounded.
     */
    @NonNull private GradientDrawable roundedBackground(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radiusDp * getResources().getDisplayMetrics().density);
        return drawable;
    }

    /**
     * The guard makes repeated calls with the same value do nothing, so finishWithdraw cannot
     * double-refresh and a running withdrawal cannot be restarted.
     */
    private void setWithdrawLoading(boolean loading) {
        if (withdrawInFlight == loading) return;
        withdrawInFlight = loading;
        loadingHandler.removeCallbacks(showLoading);
        if (loading) {
            // Reset to 0 so finishWithdraw can tell that the spinner has not been shown yet;
            // showLoading sets the real start time.
            withdrawLoadingStartMs = 0L;
            // Polling stops during the withdrawal so a background refresh cannot rebuild the grid
            // mid-request.
            walletHandler.removeCallbacks(walletTicker);
            withdrawButton.setEnabled(false);
            loadingHandler.postDelayed(showLoading, LOADING_SHOW_DELAY_MS);
        } else {
            withdrawButtonLoading.setVisibility(View.GONE);
            // Called after withdrawInFlight is cleared, so refreshBalance restores the button
            // label and enabled state that showLoading blanked.
            refreshBalance();
        }
    }

    /**
     * Runs when the ad flow ends; the guard keeps it from restarting the cooldown if it is called
     * twice.
     */
    private void finishMoreWelfareAd() {
        if (!moreWelfareAdInFlight) return;
        moreWelfareAdInFlight = false;
        // The cooldown starts only after the ad finishes, and the button stays disabled until it
        // ends.
        AdCountdownUtil.start(WithdrawActivity.this, "withdraw_more_welfare");
        updateCountdownUi();
    }

    /**
     * Removes any queued tick before posting so only one countdown loop runs.
     */
    private void startCountdownTicker() {
        countdownHandler.removeCallbacks(countdownRunnable);
        updateCountdownUi();
        countdownHandler.postDelayed(countdownRunnable, 1000L);
    }

    /**
     * Chooses one of three button states: disabled during an ad, disabled with an mm:ss countdown
     * during cooldown, otherwise enabled with the saved label and tint.
     */
    private void updateCountdownUi() {
        int remaining = AdCountdownUtil.getRemainingSeconds(this, "withdraw_more_welfare");
        if (moreWelfareButton != null) {
            if (moreWelfareAdInFlight) {
                moreWelfareButton.setEnabled(false);
                moreWelfareButton.setAlpha(0.55f);
                moreWelfareButton.setText(moreWelfareText);
                moreWelfareButton.setBackgroundTintList(moreWelfareTint);
            } else if (remaining > 0) {
                moreWelfareButton.setEnabled(false);
                moreWelfareButton.setAlpha(0.55f);
                // Whole minutes and seconds, for example 125 seconds becomes "02:05".
                moreWelfareButton.setText(String.format(Locale.CHINA, "%02d:%02d后可领取", remaining / 60, remaining % 60));
                moreWelfareButton.setBackgroundTintList(ColorStateList.valueOf(0xFF999999));
            } else {
                moreWelfareButton.setEnabled(true);
                moreWelfareButton.setAlpha(1f);
                moreWelfareButton.setText(moreWelfareText);
                moreWelfareButton.setBackgroundTintList(moreWelfareTint);
            }
        }
        // Runs every second through the ticker, so the bottom ad is retried as soon as its own
        // cooldown ends while the container is still empty.
        if (pageResumed && !AdCountdownUtil.isInCountdown(this, "withdraw_bottom") && bannerContainer != null && bannerContainer.getChildCount() == 0) loadAds();
    }

    /**
     * Loads the bottom ad only when resumed, logged in, the container is empty and its cooldown
     * has expired; it starts the cooldown before requesting.
     */
    private void loadAds() {
        if (!pageResumed || isFinishing() || isDestroyed()) return;
        Log.e(TAG, "提现页底部广告: 准备加载");
        if (!new UserDataManager(this).isLoggedIn()) {
            Log.e(TAG, "提现页底部广告: 用户未登录，终止加载");
            return;
        }
        // A child already in the container counts as a loaded ad, which prevents stacking a second
        // one.
        if (bannerContainer == null || bannerContainer.getChildCount() != 0) {
            Log.e(TAG, "提现页底部广告: 容器为空或已有广告视图，无需加载");
            return;
        }
        // During the cooldown the container is hidden; a later updateCountdownUi tick retries once
        // the cooldown is over.
        if (AdCountdownUtil.isInCountdown(this, "withdraw_bottom")) {
            Log.e(TAG, "提现页底部广告: 倒计时中，剩余秒数=" + AdCountdownUtil.getRemainingSeconds(this, "withdraw_bottom"));
            bannerContainer.setVisibility(View.GONE);
            return;
        }
        // The cooldown is started before the request, so a failed load also waits for it to end
        // before another attempt.
        AdCountdownUtil.start(this, "withdraw_bottom");
        Log.e(TAG, "提现页底部广告: 开始请求Banner/Native轮播");

        if (bannerView != null) { try { bannerView.destroy(); } catch (Exception ignored) {} }
        if (nativeAd != null) { try { nativeAd.destroy(); } catch (Exception ignored) {} }

        // Ad revenue is reported through the callback, which redraws the balance and then
        // refreshes the wallet.
        PageAdLoadHelper.loadBottomRotatingAd(
                this, bannerContainer,
                "YOUR_BANNER_PLACEMENT_ID",
                "YOUR_NATIVE_PLACEMENT_ID",
                "提现页底部", amount -> {
                    Log.e(TAG, "提现页底部广告: 收益回调, amount=" + amount);
                    refreshBalance();
                    fetchTodayMoney();
                });
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every queued runnable on this handler, including pending
        // finishWithdraw tasks and the delayed spinner.
        loadingHandler.removeCallbacksAndMessages(null);
        walletHandler.removeCallbacks(walletTicker);
        countdownHandler.removeCallbacks(countdownRunnable);
        PageAdLoadHelper.cancelInlineAdLoad(bannerContainer);
        if (bannerView != null) { try { bannerView.destroy(); } catch (Exception ignored) {} }
        if (nativeAd != null) { try { nativeAd.destroy(); } catch (Exception ignored) {} }
        super.onDestroy();
    }

    /**
     * Public entry point that refreshes the wallet if the page is still alive; fetchTodayMoney()
     * uses force false.
     */
    public void updateBalanceUI() {
        if (isFinishing() || isDestroyed()) return;
        fetchTodayMoney();
    }

    /**
     * Converts dp to whole pixels with rounding.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Holds one inflated card and its child views; lock may be null if the layout has no lock
     * view, which is why callers check it.
     */
    private static class OptionView {
        final ViewGroup root;
        final TextView amount;
        final TextView count;
        final ImageView lock;

        OptionView(ViewGroup root) {
            this.root = root;
            amount = root.findViewById(R.id.tv_amount);
            count = root.findViewById(R.id.tv_count);
            lock = root.findViewById(R.id.iv_lock);
        }
    }
}
