/*
 * Drives the welfare tab of MainActivity under Robolectric and checks each coin job from tap to
 * result: check-in, reward videos and their income dialog, the daily bag, the today's-coins and
 * balance detail pages, and withdrawal by Alipay and by WeChat. Each test starts through welfare,
 * which can log in a fresh account so the server keeps no earlier records for it. Most tests build
 * on watchAd and claimDailyBag, which chain three ad views into a bag prize that then funds a
 * withdrawal. Waiting uses idle, which runs the looper, and await, which is handed a lambda that
 * returns null until the awaited view, dialog or text is there.
 */
package com.raldetra.print;

import static com.raldetra.print.TestBackend.await;
import static com.raldetra.print.TestBackend.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.raldetra.print.util.AdCountdownUtil;
import com.raldetra.print.util.PrivacyConsentManager;
import com.raldetra.print.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rewards tab's coin jobs, from the welfare page a user starts them on, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-hdpi")
public class CoinsJobsTest extends TestBackend {

    /**
     * Runs TestBackend.letAdTracesDrain after every test, whether it passed or failed, so the ad
     * traces started by one test's videos are handled before the next test builds its activity.
     */
    @After
    public void adTracesDrainAfterEachTest() throws Exception {
        TestBackend.letAdTracesDrain();
    }

    @Test
    public void checkInIsRecordedAndASecondOnTheSameDayRefused() throws Exception {
        // A null account skips the login, so this check-in runs as a guest.
        MainActivity main = welfare(null);
        TextView button = main.findViewById(R.id.btn_checkin);
        button.performClick();
        idle(100);
        // The first click only opens a confirmation dialog; the toast and the disabled, relabelled
        // button appear after its confirm is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        idle(100);
        assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
        assertEquals("已签到", button.getText().toString());
        assertFalse(button.isEnabled());

        // callOnClick runs the listener directly on the now-disabled button, so the same-day
        // refusal path is what produces the toast.
        button.callOnClick();
        idle(100);
        assertEquals("今天已签到", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void incomeDialogShowsTheSettledAmountAndClosingItStartsTheCooldown() throws Exception {
        // A fresh account whose first video settles to zero, so the income dialog's title reads
        // 0.00 with the currency suffix.
        MainActivity main = welfare("income@example.com");
        TextView watch = main.findViewById(R.id.btn_watch_video);
        watch.performClick();
        // The income dialog is a DialogFragment found by its tag; await keeps looking it up until
        // the fragment manager holds it.
        DialogFragment income = await(() -> (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("IncomeDialogHelper"));
        assertEquals("0.00元", text(income.getDialog().getWindow().getDecorView(), R.id.tv_dialog_title));
        // The watch button stays disabled while the income dialog is up.
        assertFalse(watch.isEnabled());

        income.getDialog().findViewById(R.id.iv_dialog_close).performClick();
        // One second of looper time lets the fragment be removed and the cooldown countdown start
        // on the button.
        idle(1000);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("IncomeDialogHelper"));
        // The countdown is shown as mm:ss and the regex accepts 00:00 to 00:39, so the cooldown
        // must be under forty seconds; the failure message is the text actually shown.
        assertTrue(watch.getText().toString(), watch.getText().toString().matches("00:[0-3][0-9]"));
        // Closing the dialog counts the video, so one of twenty coin videos is used.
        assertEquals("1/20", text(main.getWindow().getDecorView(), R.id.tv_video_coin_count));
    }

    @Test
    public void dailyBagOpensAfterEnoughAdsAndCreditsItsPrize() throws Exception {
        MainActivity main = welfare("bag@example.com");
        TextView label = main.findViewById(R.id.daily_bag_label);
        // The label counts watched ads against the bag's goal of three.
        assertEquals("每日福袋 0/3", label.getText().toString());
        String prize = claimDailyBag(main);
        BigDecimal amount = new BigDecimal(prize);
        // The prize must lie in the inclusive range 0.10 to 0.50; compareTo ignores scale, so a
        // prize of 0.1 and one of 0.10 are both accepted.
        assertTrue(prize, amount.compareTo(new BigDecimal("0.10")) >= 0 && amount.compareTo(new BigDecimal("0.50")) <= 0);
        TextView balance = main.findViewById(R.id.tv_welfare_balance);
        // The balance refreshes asynchronously, so await until its text equals the prize string
        // exactly, which holds because the earlier ads of a fresh account settled to 0.00.
        await(() -> balance.getText().toString().equals(prize) ? balance : null);
        assertEquals("今日已领取", label.getText().toString());

        // Tapping the bag again after it was claimed gives a toast repeating the prize instead of
        // a new draw.
        main.findViewById(R.id.daily_bag_float).performClick();
        await(() -> ("今日福袋已领取 " + prize + " 元，明天再来").equals(ShadowToast.getTextOfLatestToast()) ? prize : null);
    }

    @Test
    public void dailyBagBeforeItsGoalShowsHowManyAdsAreLeft() throws Exception {
        MainActivity main = welfare("goal@example.com");
        // With no ads watched, tapping the bag opens a dialog saying 0 of 3 were watched and 3 are
        // still needed; await searches the showing dialog's views for that exact text.
        main.findViewById(R.id.daily_bag_float).performClick();
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing()
                    ? withText(dialog.getWindow().getDecorView(), "今日已看 0 / 3 条，还差 3 条") : null;
        });
    }

    @Test
    public void todaysCoinDetailShowsTheRecordsTheServerKeeps() throws Exception {
        MainActivity main = welfare("today@example.com");
        // One ad gives the server a single record to list.
        watchAd(main);
        ((View) main.findViewById(R.id.tv_welfare_today_coins).getParent()).performClick();
        // Robolectric does not launch the activity MainActivity started, so the detail page is
        // built from the intent it recorded.
        Activity detail = Robolectric.buildActivity(TodayCoinDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TextView source = detail.findViewById(R.id.tv_record_source);
        // The source line ends with the synced marker once the server's records are loaded, so the
        // row checks below do not read an empty list.
        await(() -> source.getText().toString().endsWith("已同步") ? source : null);
        assertEquals("该账号今日广告金币及活动补贴 · 已同步", source.getText().toString());
        View row = row(detail, 0);
        assertEquals("福利页激励", text(row, R.id.tv_record_title));
        assertEquals("+0.00", text(row, R.id.tv_record_amount));
        // Exactly one record, matching the single ad watched.
        assertEquals(1, ((RecyclerView) detail.findViewById(R.id.rv_list)).getAdapter().getItemCount());
    }

    @Test
    public void withdrawPaysTheChosenAmountAndTheNextWalletReadIsLower() throws Exception {
        MainActivity main = welfare("withdraw@example.com");
        // The bag prize is the only money a fresh account has, so it funds the withdrawal.
        BigDecimal prize = new BigDecimal(claimDailyBag(main));
        Activity withdraw = withdrawPage(main);
        ViewGroup amounts = withdraw.findViewById(R.id.withdraw_amount_container);
        // Amount tiers are found by their tag; this test takes the tier tagged 10, which lowers
        // the balance by 0.10 as checked below.
        amounts.findViewWithTag(10).performClick();
        withdraw.findViewById(R.id.btn_immediate_withdraw).performClick();
        Dialog result = resultDialog();
        assertEquals("提现成功", text(result.getWindow().getDecorView(), R.id.withdraw_result_title));
        assertEquals("提现成功", text(result.getWindow().getDecorView(), R.id.withdraw_result_message));
        result.findViewById(R.id.withdraw_result_confirm).performClick();
        // Worked example: a prize of 0.30 leaves 0.20; toPlainString keeps the two-decimal scale
        // of the prize string, so the comparison with the shown text is exact.
        String lowered = prize.subtract(new BigDecimal("0.10")).toPlainString();
        TextView balance = withdraw.findViewById(R.id.tv_cash_balance);
        await(() -> balance.getText().toString().equals(lowered) ? balance : null);
        // The chosen tier allowed one withdrawal and now shows none left.
        assertEquals("剩余0次", text(amounts.findViewWithTag(10), R.id.tv_count));
    }

    @Test
    public void weChatWithdrawWaitsForTheUserToConfirmReceiptInWeChat() throws Exception {
        // Consent is granted before the activity is built, as in welfare, but the login here goes
        // through WeChat.
        PrivacyConsentManager.grantConsent(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        TestBackend.loginWithWeChat(main);
        // WeChat takes the business-view request through its provider.
        WeChatProvider weChat = new WeChatProvider();
        // Registered under the authority the SDK queries, so each business-view request is
        // recorded in weChat.requests.
        ShadowContentResolver.registerProviderInternal("com.tencent.mm.sdk.comm.provider", weChat);
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_welfare);
        idle(500);
        // Expected balance after the tier-10 withdrawal from the bag prize, worked as in the test
        // above.
        String lowered = new BigDecimal(claimDailyBag(main)).subtract(new BigDecimal("0.10")).toPlainString();

        Activity withdraw = withdrawPage(main);
        ((ViewGroup) withdraw.findViewById(R.id.withdraw_amount_container)).findViewWithTag(10).performClick();
        TextView button = withdraw.findViewById(R.id.btn_immediate_withdraw);
        button.performClick();
        // The first click sends a merchant-transfer request; its second space-separated token is a
        // query string.
        String request = await(() -> weChat.requests.isEmpty() ? null : weChat.requests.get(0));
        assertTrue(request, request.startsWith("requestMerchantTransfer mchId="));
        // Prefixing ? lets Uri.parse read that token as a query, so its package parameter can be
        // sent to the notify endpoint later.
        String packageInfo = Uri.parse("?" + request.split(" ")[1]).getQueryParameter("package");
        // While the transfer waits for the user to accept it in WeChat, the button shows the
        // confirm-receipt label.
        await(() -> button.getText().toString().equals("确认微信收款") ? button : null);
        button.performClick();
        // Tapping the button again sends the same request once more, so the second entry must
        // equal the first.
        await(() -> weChat.requests.size() == 2 ? button : null);
        assertEquals(request, weChat.requests.get(1));
        // The wallet is already lowered before WeChat answers, and no withdraw result dialog has
        // been shown.
        assertEquals(lowered, new UserDataManager(main).getWalletSnapshot().withdrawableMoney);
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(latest == null || latest.findViewById(R.id.withdraw_result_title) == null);

        // The response WeChat sends on success: the business type of the request and error code 0.
        WXOpenBusinessView.Resp confirmed = new WXOpenBusinessView.Resp();
        confirmed.businessType = "requestMerchantTransfer";
        confirmed.errCode = 0;
        // WXPayEntryActivity is built from an intent that carries this response, which is how the
        // app receives the confirmation.
        Robolectric.buildActivity(WXPayEntryActivity.class, TestBackend.weChatAnswer(confirmed,
                WXPayEntryActivity.class, "weixin://sendresp?appid=YOUR_WECHAT_APP_ID")).setup();
        assertEquals("收款确认成功", ShadowToast.getTextOfLatestToast());
        // The payment notify endpoint is then called with the same package info, and its JSON
        // answer must carry code 1.
        assertEquals(1, TestBackend.post("/api/v2_payment/wechat_notify", "package_info=" + packageInfo)
                .get("code").getAsInt());
        // Once the payment is notified, the button returns to its plain withdraw label and the
        // wallet is no longer pending.
        await(() -> button.getText().toString().equals("立即提现") ? button : null);
        assertFalse(new UserDataManager(main).getWalletSnapshot().pending);
    }

    /** WeChat's provider as the SDK reaches it for a business view: keeps each request's type and query. */
    private static final class WeChatProvider extends ContentProvider {
        /**
         * A copy-on-write list, so await can read it from the test while query appends to it.
         */
        final List<String> requests = new CopyOnWriteArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Selection args 1 and 2 are kept joined by a space, the request type first, so the
            // test can split them apart again.
            requests.add(args[1] + " " + args[2]);
            // Returning null gives the SDK no cursor; the test only needs the request recorded.
            return null;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void withdrawOverTheBalanceOrOfALockedTierIsRefused() throws Exception {
        // A fresh account with a zero balance.
        MainActivity main = welfare("poor@example.com");
        Activity withdraw = withdrawPage(main);
        ViewGroup amounts = withdraw.findViewById(R.id.withdraw_amount_container);
        // The tier tagged 100 stays locked until the earlier tier's withdrawals are used up, so
        // tapping it only toasts.
        amounts.findViewWithTag(100).performClick();
        assertEquals("请先完成前一档金额的提现次数", ShadowToast.getTextOfLatestToast());
        // The withdrawal is refused for lack of balance, and the result dialog names 0.00 as the
        // current withdrawable amount.
        withdraw.findViewById(R.id.btn_immediate_withdraw).performClick();
        Dialog result = resultDialog();
        assertEquals("额度不足", text(result.getWindow().getDecorView(), R.id.withdraw_result_title));
        assertEquals("当前可提现 0.00 元，今日预估需等待平台同步",
                text(result.getWindow().getDecorView(), R.id.withdraw_result_message));
    }

    @Test
    public void withdrawDetailListsTheBalanceLog() throws Exception {
        MainActivity main = welfare("log@example.com");
        // One ad so the balance log has a row.
        watchAd(main);
        ((View) main.findViewById(R.id.tv_welfare_balance).getParent()).performClick();
        Activity detail = Robolectric.buildActivity(WithdrawDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = detail.findViewById(R.id.rv_list);
        // The log loads from the server, so wait until the adapter holds any item.
        await(() -> list.getAdapter().getItemCount() > 0 ? list : null);
        assertEquals("余额明细", text(detail.getWindow().getDecorView(), R.id.tv_records_title));
        View row = row(detail, 0);
        assertEquals("收", text(row, R.id.tv_record_badge));
        assertEquals("福利页激励", text(row, R.id.tv_record_title));
        assertEquals("+0.00", text(row, R.id.tv_record_amount));
    }

    /** Opens the app on the welfare tab, logged in to a new Alipay account unless it is null. */
    private static MainActivity welfare(String account) throws Exception {
        // Consent is granted before MainActivity is built, and each half-second idle lets the
        // start-up, the login and the tab switch settle.
        PrivacyConsentManager.grantConsent(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        if (account != null) TestBackend.loginWithAlipay(main, account);
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_welfare);
        idle(500);
        return main;
    }

    /**
     * Waits out the ads' cooldown, which runs on the wall clock (so the looper's clock, which the
     * app's static ad trace backoff reads, is not run far ahead), then watches a reward video and
     * closes the income dialog.
     */
    private static void watchAd(MainActivity main) throws Exception {
        // Sleeps for the cooldown time AdCountdownUtil reports for the welfare ad, on the wall
        // clock rather than on the looper.
        Thread.sleep(AdCountdownUtil.getRemainingMillis(main, AdCountdownUtil.WELFARE_AD));
        View watch = main.findViewById(R.id.btn_watch_video);
        // The sleep alone does not enable the button, so await polls until the app has done it.
        await(() -> watch.isEnabled() ? watch : null);
        watch.performClick();
        DialogFragment income = await(() -> (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("IncomeDialogHelper"));
        // Closing the income dialog is the step that counts the ad, as the 1/20 check in the
        // income test shows.
        income.getDialog().findViewById(R.id.iv_dialog_close).performClick();
        idle(200);
    }

    /** Watches the ads the daily bag asks for, draws it and returns the prize it shows. */
    private static String claimDailyBag(MainActivity main) throws Exception {
        // Three ads meet the bag's goal of three shown on its label.
        for (int i = 0; i < 3; i++) watchAd(main);
        TextView label = main.findViewById(R.id.daily_bag_label);
        // The label switches to the ready-to-draw text once the third ad is counted.
        await(() -> label.getText().toString().equals("福袋可开奖") ? label : null);
        main.findViewById(R.id.daily_bag_float).performClick();
        // The bag panel is the latest showing dialog that holds the draw button's text; its decor
        // view is kept for the searches below.
        View panel = await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && withText(dialog.getWindow().getDecorView(), "立即开奖") != null
                    ? dialog.getWindow().getDecorView() : null;
        });
        withText(panel, "立即开奖").performClick();
        // After the draw the panel shows its accept button, and the prize is the first text ending
        // in the yuan suffix; for example "0.30 元" is returned as "0.30".
        await(() -> withText(panel, "开心收下"));
        TextView prize = (TextView) await(() -> endingWith(panel, " 元"));
        return prize.getText().toString().replace(" 元", "");
    }

    /**
     * Opens the withdraw page from the welfare button, builds it from the started intent and waits
     * until the tier tagged 10 exists, then gives the page another half second of looper time.
     */
    private static Activity withdrawPage(MainActivity main) throws Exception {
        main.findViewById(R.id.btn_welfare_withdraw).performClick();
        Activity withdraw = Robolectric.buildActivity(WithdrawActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ViewGroup amounts = withdraw.findViewById(R.id.withdraw_amount_container);
        await(() -> amounts.findViewWithTag(10));
        idle(500);
        return withdraw;
    }

    /**
     * Polls for the latest showing dialog that holds the withdraw result title, so another dialog
     * shown last, such as the bag panel, is not taken for the result.
     */
    private static Dialog resultDialog() throws Exception {
        return await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.withdraw_result_title) != null
                    ? dialog : null;
        });
    }

    /**
     * Idles 100 ms for layout, then returns the item view at the position, or null if the layout
     * manager has not laid that position out.
     */
    private static View row(Activity activity, int position) throws Exception {
        RecyclerView list = activity.findViewById(R.id.rv_list);
        idle(100);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static View withText(View view, String text) {
        return find(view, text, false);
    }

    private static View endingWith(View view, String suffix) {
        return find(view, suffix, true);
    }

    /**
     * Depth-first search in child order, so the first match in layout order wins: a TextView
     * matches on equal text, or on ending with it when suffix is true, and null means nothing
     * matched.
     */
    private static View find(View view, String text, boolean suffix) {
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (suffix ? shown.endsWith(text) : shown.equals(text)) return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, suffix);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Throws a NullPointerException if root has no view with this id, and a ClassCastException if
     * that view is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
