/*
 * Robolectric tests that walk through the account and profile flows: WeChat and Alipay login,
 * logout, account deletion, the contact and privacy links, the privacy consent at launch, and the
 * profile menu's history, album and cache actions. Each test builds the activities it needs,
 * clicks views by ID, and runs the main looper with TestBackend.idle so that replies and dialogs
 * can arrive. It then checks what UserDataManager has stored, the latest toast or dialog, and the
 * text on the profile. The helpers at the end answer a WeChat request, open the profile tab, read
 * the current navigation destination and the profile name, and check that a view paints at least
 * one pixel.
 */
package com.raldetra.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.raldetra.print.ui.dashboard.RecoveryRingView;
import com.raldetra.print.ui.dashboard.SmokeTrendChartView;
import com.raldetra.print.util.PrivacyConsentManager;
import com.raldetra.print.util.ProcessHistoryStore;
import com.raldetra.print.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account and profile jobs a user follows, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends TestBackend {

    /**
     * Login ends in a dialog with a skip button. After skip, the WXEntryActivity screen must be
     * finishing. Pausing and resuming the main screen runs its resume path again before the
     * profile name is read and compared with the stored nickname.
     */
    @Test
    public void weChatLoginIsStoredAndShownOnTheProfile() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        WXEntryActivity entry = TestBackend.loginWithWeChat(main);
        ShadowDialog.getLatestDialog().findViewById(R.id.invitation_skip).performClick();
        TestBackend.idle(100);
        assertTrue(entry.isFinishing());
        controller.pause().resume();
        TestBackend.idle(200);

        UserDataManager user = new UserDataManager(main);
        assertFalse(user.isAlipayLogin());
        assertTrue(user.getNickname().startsWith("微信用户"));
        assertEquals(user.getNickname(), profileName(main));
    }

    /**
     * Recreates the WeChat answer screen while the login it started is still running, then checks
     * that the login still completes.
     */
    @Test
    public void weChatLoginCarriesOnWhenItsScreenIsRecreatedMeanwhile() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class,
                TestBackend.weChatAnswer(TestBackend.startWeChatLogin(main), BaseResp.ErrCode.ERR_OK)).setup();
        // Recreation happens right after setup, so the login request may be in flight or already
        // done; the closing assertion accepts both outcomes.
        entry.recreate();
        UserDataManager user = new UserDataManager(main);
        // Polls for the login for at most 200 rounds of 50 ms of idle time, then idles once more
        // so the UI can settle.
        for (int i = 0; i < 200 && !user.isLoggedIn(); i++) TestBackend.idle(50);
        TestBackend.idle(200);
        assertTrue(user.isLoggedIn());
        // A recreated screen must not treat its own login as expired; this toast would show that
        // it did.
        assertFalse(ShadowToast.showedToast("微信登录状态已失效，请重新登录"));
        // The new screen closes while the login goes on behind it, or, when the login ended
        // before the recreation, shows the invitation it ended in.
        assertTrue(entry.get().isFinishing()
                || ShadowDialog.getLatestDialog().findViewById(R.id.invitation_skip) != null);
    }

    /**
     * Only the most recent WeChat request is pending. The first start is superseded by the second,
     * so an OK answer to it is rejected. A cancel answer then uses up the pending request, so a
     * later OK answer to that same request is rejected too.
     */
    @Test
    public void weChatAnswersToNoPendingRequestDoNotLogIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent superseded = TestBackend.startWeChatLogin(main);
        Intent request = TestBackend.startWeChatLogin(main);
        assertEquals("微信登录状态已失效，请重新登录", answer(superseded, BaseResp.ErrCode.ERR_OK));
        assertEquals("已取消微信登录", answer(request, BaseResp.ErrCode.ERR_USER_CANCEL));
        assertEquals("微信登录状态已失效，请重新登录", answer(request, BaseResp.ErrCode.ERR_OK));
        assertFalse(new UserDataManager(main).isLoggedIn());
    }

    /**
     * The test expects the WeChat button to give the install toast here and to leave the choice
     * dialog open, so the user can pick another way to log in.
     */
    @Test
    public void loginChoicesThatCannotStartSayWhy() throws Exception {
        MainActivity main = profileTab();
        main.findViewById(R.id.image_avatar).performClick();
        TestBackend.idle(100);
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.btn_wechat_login).performClick();
        assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertTrue(choice.isShowing());

        choice.findViewById(R.id.btn_alipay_login).performClick();
        TestBackend.idle(100);
        Dialog alipay = ShadowDialog.getLatestDialog();
        // Submitting with the account field left empty must keep the Alipay dialog open and keep
        // the user logged out.
        alipay.findViewById(R.id.button_alipay_submit).performClick();
        TestBackend.idle(300);
        assertEquals("请输入支付宝账号", ShadowToast.getTextOfLatestToast());
        assertTrue(alipay.isShowing());
        assertFalse(new UserDataManager(main).isLoggedIn());
    }

    @Test
    public void alipayLoginShowsTheAccountOnTheProfile() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.loginWithAlipay(main, "alipay-login@example.com");
        UserDataManager user = new UserDataManager(main);
        assertEquals("支付宝登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(user.isAlipayLogin());
        assertEquals("alipay-login@example.com", user.getAlipayAccount());
        assertEquals(user.getDisplayName(), profileName(main));
    }

    /**
     * Removing the origin and package keys from the "user_info" preferences makes the stored
     * session look like one saved before those keys existed. prepareUnifiedBackend then runs as it
     * would at app start, and it must keep the user logged in.
     */
    @Test
    public void alipayAccountOfAnEarlierVersionMovesToThisAppBeforeTheWalletRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestBackend.loginWithAlipay(Robolectric.buildActivity(MainActivity.class).setup().get(),
                "alipay-migrate@example.com");
        UserDataManager user = new UserDataManager(app);
        String userId = user.getUserId();
        // An earlier version stored the Alipay login without its service origin or account package;
        // the app's start keeps such a session.
        app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .remove("account_api_origin").remove("account_package").commit();
        user.prepareUnifiedBackend();
        assertTrue(user.isLoggedIn());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_profile);
        // Opening the profile tab is what the test expects to fill in the account package. It
        // polls for at most 100 rounds of 50 ms.
        for (int i = 0; i < 100 && user.getAccountPackage().isEmpty(); i++) TestBackend.idle(50);
        assertEquals("com.raldetra.print", user.getAccountPackage());
        // The same user ID and Alipay account after migration show that the session was moved
        // over, not replaced by a new login.
        assertEquals(userId, user.getUserId());
        assertEquals("alipay-migrate@example.com", user.getAlipayAccount());
    }

    /**
     * Deleting an account goes through a confirmation dialog whose title names the action. Logging
     * in again with the same Alipay account must then yield a different user ID.
     */
    @Test
    public void deletedAccountIsGoneAndLogsInAgainAsANewUser() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.loginWithAlipay(main, "alipay-delete@example.com");
        UserDataManager user = new UserDataManager(main);
        String deletedId = user.getUserId();

        main.findViewById(R.id.image_avatar).performClick();
        TestBackend.idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_account_delete).performClick();
        TestBackend.idle(100);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("注销账号", ((TextView) confirm.findViewById(R.id.text_account_confirmation_title)).getText());
        confirm.findViewById(R.id.button_account_confirm).performClick();
        // Deletion finishes asynchronously, so the test polls until the user is logged out, for at
        // most 100 rounds of 50 ms.
        for (int i = 0; i < 100 && user.isLoggedIn(); i++) TestBackend.idle(50);
        TestBackend.idle(100);
        assertFalse(user.isLoggedIn());
        assertEquals("账号已注销", ShadowToast.getTextOfLatestToast());
        assertEquals("点击头像登录", profileName(main));

        TestBackend.loginWithAlipay(main, "alipay-delete@example.com");
        assertNotEquals(deletedId, user.getUserId());
    }

    /**
     * Unlike deletion, logout only clears local state. This dialog is opened from profile_header
     * instead of the avatar, and logging in again with the same account must give back the same
     * user ID.
     */
    @Test
    public void logoutForgetsTheUserLocallyAndTheSameAccountComesBack() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.loginWithAlipay(main, "alipay-logout@example.com");
        UserDataManager user = new UserDataManager(main);
        String userId = user.getUserId();

        main.findViewById(R.id.profile_header).performClick();
        TestBackend.idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_account_logout).performClick();
        TestBackend.idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_account_confirm).performClick();
        TestBackend.idle(100);
        assertFalse(user.isLoggedIn());
        assertEquals("点击头像登录", profileName(main));

        TestBackend.loginWithAlipay(main, "alipay-logout@example.com");
        assertEquals(userId, user.getUserId());
    }

    /**
     * Each contact button replaces the clipboard, so each ID is checked right after its own click.
     * The WeChat button also starts an activity whose component is in the com.tencent.mm package.
     */
    @Test
    public void contactUsCopiesTheIdsAndOpensWeChat() throws Exception {
        MainActivity main = profileTab();
        main.findViewById(R.id.menu_export).performClick();
        TestBackend.idle(100);
        Dialog contact = ShadowDialog.getLatestDialog();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);

        contact.findViewById(R.id.button_contact_qq).performClick();
        assertEquals("100000001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        contact.findViewById(R.id.button_contact_wechat).performClick();
        assertEquals("example_wechat", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent wechat = shadowOf(main).getNextStartedActivity();
        assertEquals("com.tencent.mm", wechat.getComponent().getPackageName());
        contact.findViewById(R.id.button_contact_close).performClick();
        TestBackend.idle(100);
        assertFalse(contact.isShowing());
    }

    /**
     * The policy page must load this exact URL into its WebView, and its back button must finish
     * the activity.
     */
    @Test
    public void privacyPolicyOpensFromTheProfileAndGoesBack() throws Exception {
        MainActivity main = profileTab();
        main.findViewById(R.id.menu_privacy).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), next.getComponent().getClassName());

        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, next).setup().get();
        WebView page = policy.findViewById(R.id.webview_privacy);
        assertEquals("https://policy.example/privacy-print.html", shadowOf(page).getLastLoadedUrl());
        policy.findViewById(R.id.button_back).performClick();
        assertTrue(policy.isFinishing());
    }

    /**
     * After the user declines, the splash must finish, no consent may be stored, and no activity
     * may be started. The next launch asks again with a dialog that has an agree button.
     */
    @Test
    public void disagreeingWithThePolicyClosesTheAppAndAsksAgainNextLaunch() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestBackend.idle(200);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_disagree).performClick();
        TestBackend.idle(1000);
        assertTrue(splash.isFinishing());
        assertFalse(PrivacyConsentManager.hasConsent(splash));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Robolectric.buildActivity(SplashActivity.class).setup();
        TestBackend.idle(200);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.button_agree) != null);
    }

    /**
     * The history record is added before the profile tab is built, so the today count already
     * reads 1. Clearing the cache resets both the today and saved counters to zero.
     */
    @Test
    public void profileMenuOpensHistoryAndAlbumAndClearsTheCache() throws Exception {
        ProcessHistoryStore.addRecord(RuntimeEnvironment.getApplication(), "图片编辑", "content://image/1");
        MainActivity main = profileTab();
        assertEquals("1 次", ((TextView) main.findViewById(R.id.text_today_count)).getText().toString());

        main.findViewById(R.id.menu_cache).performClick();
        assertEquals("0 次", ((TextView) main.findViewById(R.id.text_today_count)).getText().toString());
        assertEquals("0 条", ((TextView) main.findViewById(R.id.text_saved_count)).getText().toString());

        main.findViewById(R.id.menu_favorites).performClick();
        TestBackend.idle(300);
        assertEquals(R.id.navigation_notifications, destination(main));

        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_profile);
        TestBackend.idle(300);
        main.findViewById(R.id.menu_history).performClick();
        TestBackend.idle(300);
        assertEquals(R.id.navigation_dashboard, destination(main));
    }

    /**
     * The test runs in native graphics mode so that drawing into a Bitmap gives real pixels, which
     * drawsSomething needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dashboardShowsProcessingRecordsAndCharts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProcessHistoryStore.addRecord(app, "图片转文字", "content://image/1");
        ProcessHistoryStore.addRecord(app, "图片转文字", "content://image/2");
        MainActivity main = profileTab();
        main.findViewById(R.id.menu_history).performClick();
        TestBackend.idle(300);

        View scan = main.findViewById(R.id.record_scan);
        // Two records of the same kind appear as one row with a count of 2. A kind with no records
        // shows the pending status.
        assertEquals("图片转文字 | 已处理 2 次", ((TextView) scan.findViewById(R.id.text_record_title)).getText().toString());
        assertEquals("已完成", ((TextView) scan.findViewById(R.id.text_record_status)).getText().toString());
        View barcode = main.findViewById(R.id.record_barcode);
        assertEquals("待处理", ((TextView) barcode.findViewById(R.id.text_record_status)).getText().toString());

        // The charts are found among the siblings of the record rows. Exactly two chart views must
        // be found, and each must paint something.
        ViewGroup records = (ViewGroup) scan.getParent();
        int charts = 0;
        for (int i = 0; i < records.getChildCount(); i++) {
            View child = records.getChildAt(i);
            if (child instanceof SmokeTrendChartView || child instanceof RecoveryRingView) {
                assertTrue(drawsSomething(child));
                charts++;
            }
        }
        assertEquals(2, charts);
    }

    /** Opens WXEntryActivity with WeChat's answer to a request; returns what it toasts on closing. */
    private static String answer(Intent request, int errCode) throws Exception {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                TestBackend.weChatAnswer(request, errCode)).setup().get();
        // The toast is read as the latest one shown, so this returns whatever toast came last,
        // even one shown before this answer.
        TestBackend.idle(100);
        assertTrue(entry.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Opens a fresh MainActivity on the profile tab and idles 300 ms so the tab's views and
     * replies are in place.
     */
    private static MainActivity profileTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_profile);
        TestBackend.idle(300);
        return main;
    }

    private static int destination(MainActivity main) {
        // Reads the ID of the current destination in the main nav host, so tests can compare it
        // with R.id navigation values.
        return Navigation.findNavController(main, R.id.nav_host_fragment_activity_main).getCurrentDestination().getId();
    }

    private static String profileName(MainActivity main) {
        return ((TextView) main.findViewById(R.id.text_profile_name)).getText().toString();
    }

    /**
     * A view that has not been laid out is measured and laid out at exactly 320 by 200 pixels
     * before drawing. It counts as drawing something if any pixel is not fully transparent zero,
     * and the scan stops at the first such pixel.
     */
    private static boolean drawsSomething(View view) {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 320, 200);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) != 0) return true;
            }
        }
        return false;
    }
}
