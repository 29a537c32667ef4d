/*
 * Robolectric tests that drive the ad, reward and diagnostics flows through real activities. They
 * start MainActivity or SplashActivity with consent granted, log in through TestBackend, open the
 * welfare tab and press its buttons. Then they poll with await until a settled record, an income
 * dialog, a log line or an emptied outbox appears. Native graphics mode makes views lay out and
 * draw as on a device, which the ad containers and the drag test depend on. The helpers at the end
 * fix the order every test needs: consent before the activity is built, login before the welfare
 * tab is selected, then idle time so the tab's requests settle.
 */
package com.raldetra.print;

import static com.raldetra.print.TestBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonParser;
import com.raldetra.print.ads.AdReporter;
import com.raldetra.print.model.TodayAdRecord;
import com.raldetra.print.util.PrivacyConsentManager;
import com.raldetra.print.util.TodayAdRecords;
import com.raldetra.print.util.TodayCoinManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The ad and diagnostics jobs, from the screens a user starts them on, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportsJobsTest extends TestBackend {

    @Test
    public void rewardVideoOnTheWelfareTabCreditsWhatTheServerSettled() throws Exception {
        // The income dialog's title must show the same amount as the credited record for this
        // play, followed by 元, so the figure shown matches the one stored.
        MainActivity main = welfareTab("reward-video@example.com");
        main.findViewById(R.id.btn_watch_video).performClick();
        String shown = incomeShown(main);
        // Only one ad has played, so index 0 is the record for this click.
        TodayAdRecord record = TodayAdRecords.today(main).get(0);
        assertTrue(record.credited);
        assertEquals("福利页激励", record.position);
        assertEquals(record.amount + "元", shown);
        // The counter reads 1/20 after a single rewarded video.
        assertEquals("1/20", text(main, R.id.tv_video_coin_count));
    }

    @Test
    public void bannerShowsOnTheWelfarePageAndATapOnItIsReportedOnce() throws Exception {
        MainActivity main = welfareTab("banner@example.com");
        main.findViewById(R.id.btn_show_banner).performClick();
        incomeShown(main);
        FrameLayout container = main.findViewById(R.id.banner_ad_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        // The banner view is the container's first child, and the view that takes the tap is that
        // banner's own first child.
        View ad = ((com.windmill.sdk.banner.WMBannerView) container.getChildAt(0)).getChildAt(0);
        assertEquals("1/5", text(main, R.id.tv_banner_count));

        // The event id handed out for this banner is what ties the click report to the show
        // record.
        String event = TodayAdRecords.today(main).get(0).eventId;
        ad.performClick();
        // The second tap waits until the first report has succeeded, so it cannot overlap the
        // first request.
        await(() -> logged("is_click success event_id=" + event) == 1 ? main : null);
        ad.performClick();
        // After a second of idle time only one click request was logged, so the app dropped the
        // second tap before sending anything.
        TestBackend.idle(1000);
        assertEquals(1, logged("is_click request event_id=" + event));
        // Posting the same click body directly checks the server as well: a repeat is answered as
        // already clicked, and an event id never handed out as an invalid ad event.
        String click = "event_id=" + event + "&type=4&user_id=" + new UserDataManager(main).getUserId();
        assertEquals("该广告已点击", TestBackend.post("/api/v2_ad_data/is_click", click).get("msg").getAsString());
        assertEquals("广告事件无效", TestBackend.post("/api/v2_ad_data/is_click",
                click.replace(event, "never-handed-out")).get("msg").getAsString());
        TestBackend.letAdTracesDrain();
    }

    @Test
    public void nativeAdShowsOnTheWelfarePage() throws Exception {
        MainActivity main = welfareTab("native@example.com");
        main.findViewById(R.id.btn_show_native).performClick();
        incomeShown(main);
        FrameLayout container = main.findViewById(R.id.native_ad_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        // The native ad renders as a TextView reading Ad, placed as the container's first child.
        assertEquals("Ad", ((TextView) container.getChildAt(0)).getText().toString());
        assertEquals("1/5", text(main, R.id.tv_native_count));
    }

    @Test
    public void interstitialShowsOnTheWelfarePage() throws Exception {
        MainActivity main = welfareTab("interstitial@example.com");
        main.findViewById(R.id.btn_show_interstitial).performClick();
        incomeShown(main);
        assertEquals("1/10", text(main, R.id.tv_interstitial_count));
        // The interstitial's record carries the welfare-page interstitial position label.
        assertEquals("福利页插屏", TodayAdRecords.today(main).get(0).position);
    }

    @Test
    public void splashAdTraceIsUploadedAndAccepted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PrivacyConsentManager.grantConsent(app);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // A non-null next started activity means the splash screen has finished and handed off.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Traces wait as files in a directory whose name starts with pending_ad_traces_, and
        // exactly one such outbox is expected.
        File[] outbox = app.getFilesDir().listFiles((dir, name) -> name.startsWith("pending_ad_traces_"));
        assertEquals(1, outbox.length);
        // The test treats an outbox with no .json files left as the upload having been sent and
        // accepted.
        await(() -> outbox[0].list((dir, name) -> name.endsWith(".json")).length == 0 ? outbox : null);
    }

    @Test
    public void splashAdOfALoggedInUserIsSettledInTheBackground() throws Exception {
        // Here the user logs in on MainActivity before the splash starts, so the splash ad belongs
        // to a logged-in account and there is no dialog to wait on.
        MainActivity main = startMain();
        TestBackend.loginWithAlipay(main, "splash@example.com");
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Polls today's records until one is credited, because settlement happens in the
        // background after the splash ad.
        TodayAdRecord record = await(() -> TodayAdRecords.today(main).stream()
                .filter(r -> r.credited).findFirst().orElse(null));
        assertEquals("开屏广告", record.position);
        assertEquals("2", record.type);
    }

    @Test
    public void kuaishouActivityIsReportedOnceAccepted() throws Exception {
        MainActivity main = startMain();
        // Starting MainActivity alone must eventually set reported_event_active in these prefs;
        // nothing else is checked.
        await(() -> main.getSharedPreferences("kuaishou_api_track_events", Context.MODE_PRIVATE)
                .getBoolean("reported_event_active", false) ? main : null);
    }

    @Test
    public void bannerThatNeverArrivesIsReportedToTheErrorLog() throws Exception {
        MainActivity main = welfareTab("error-log@example.com");
        main.findViewById(R.id.btn_show_banner).performClick();
        // 46 seconds with no banner passes the load timeout, as the toast checked next confirms;
        // idling the main looper runs the delayed callbacks that came due.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(46));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("横幅广告加载超时，请稍后重试", ShadowToast.getTextOfLatestToast());
        // Error logs wait as .log files in pending_error_logs; the wait ends once the directory
        // exists and holds none, meaning the timeout's log has been sent.
        File logs = new File(main.getFilesDir(), "pending_error_logs");
        await(() -> logs.isDirectory() && logs.list((dir, name) -> name.endsWith(".log")).length == 0 ? logs : null);
    }

    @Test
    public void crashIsLoggedAndSentAtTheNextStart() throws Exception {
        SmokeApplication app = (SmokeApplication) RuntimeEnvironment.getApplication();
        PrivacyConsentManager.grantConsent(app);
        // Calls the installed default handler directly, as an uncaught crash would, without
        // killing the test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        File logs = new File(app.getFilesDir(), "pending_error_logs");
        // The crash log is written before the handler returns, so one .log file exists at once.
        assertEquals(1, logs.list((dir, name) -> name.endsWith(".log")).length);
        // Calling onCreate again acts as the next app start, which must send the pending log and
        // empty the directory.
        app.onCreate();
        await(() -> logs.list((dir, name) -> name.endsWith(".log")).length == 0 ? logs : null);
    }

    @Test
    public void vpnStopsAnAdWithTheSecurityCheckDialogUntilRecheckPasses() throws Exception {
        MainActivity main = welfareTab("security@example.com");
        // Marks every network as a VPN transport before the ad is requested.
        vpn(main, true);
        main.findViewById(R.id.btn_watch_video).performClick();
        // The ad button opens a fragment tagged security_check instead of playing the video.
        DialogFragment dialog = await(() -> (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("security_check"));
        TestBackend.idle(100);
        // The report lists the proxy as off and the VPN as on.
        assertEquals("代理：未开启\nVPN：已开启", text(dialog.getDialog(), R.id.tv_security_report));
        vpn(main, false);
        // With the VPN replaced by Wi-Fi, retry runs the check again, and the fragment found under
        // the same tag now reports both as off.
        dialog.getDialog().findViewById(R.id.btn_retry_check).performClick();
        TestBackend.idle(100);
        DialogFragment recheck = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("security_check");
        assertEquals("代理：未开启\nVPN：未开启", text(recheck.getDialog(), R.id.tv_security_report));
        // Confirming a check that passed removes the fragment, so the lookup by tag returns null.
        recheck.getDialog().findViewById(R.id.btn_confirm).performClick();
        TestBackend.idle(100);
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("security_check"));
    }

    @Test
    public void welfareQrEntryFloatsWhereItIsDraggedAndOpensTheDownload() throws Exception {
        MainActivity main = welfareTab("qr@example.com");
        // The welfare tab first offers a QR guide; waiting for a dialog that holds the QR image
        // view tells it apart from any other dialog.
        Dialog guide = await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != null && latest.findViewById(R.id.iv_dialog_qrcode) != null ? latest : null;
        });
        assertNotNull(((ImageView) guide.findViewById(R.id.iv_dialog_qrcode)).getDrawable());
        // Closing the guide reveals the floating entry.
        guide.findViewById(R.id.btn_dialog_confirm).performClick();
        TestBackend.idle(200);
        View entry = main.findViewById(R.id.ll_more_welfare);
        assertEquals(View.VISIBLE, entry.getVisibility());

        float startY = entry.getY();
        // Holding longer than the long-press timeout before moving starts a drag; moving 200
        // pixels up must lower the entry's Y and store it under y.
        touch(entry, MotionEvent.ACTION_DOWN, 0);
        TestBackend.idle(ViewConfiguration.getLongPressTimeout() + 100);
        touch(entry, MotionEvent.ACTION_MOVE, -200);
        touch(entry, MotionEvent.ACTION_UP, -200);
        assertTrue(entry.getY() < startY);
        assertTrue(main.getSharedPreferences("welfare_qr_float_position", Context.MODE_PRIVATE).contains("y"));

        // A quick down and up at the same spot counts as a tap and opens the download page in a
        // VIEW intent with t=welfare.
        touch(entry, MotionEvent.ACTION_DOWN, 0);
        touch(entry, MotionEvent.ACTION_UP, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://video.app-api.example/api/invite_apk_experiment/download?t=welfare",
                opened.getDataString());
    }

    @Test
    public void oneWelfareAdStartsTheCooldownOfAllFourButtons() throws Exception {
        MainActivity main = welfareTab("cooldown@example.com");
        main.findViewById(R.id.btn_show_banner).performClick();
        await(() -> "1/5".equals(text(main, R.id.tv_banner_count)) ? main : null);
        TestBackend.idle(1000);
        // After just one banner, all four buttons show a 00:ss countdown and are disabled.
        for (int id : new int[]{R.id.btn_watch_video, R.id.btn_show_interstitial, R.id.btn_show_banner, R.id.btn_show_native}) {
            assertTrue(text(main, id).matches("00:[0-9]{2}") && !main.findViewById(id).isEnabled());
        }
        // Clicking the interstitial button during the cooldown shows nothing, so two seconds later
        // its counter is still 0/10.
        main.findViewById(R.id.btn_show_interstitial).performClick();
        TestBackend.idle(2000);
        assertEquals("0/10", text(main, R.id.tv_interstitial_count));
    }

    @Test
    public void welfareQrGuideIsOfferedOnceADayThenTheEntryShowsAtOnce() throws Exception {
        MainActivity main = welfareTab("qr-again@example.com");
        Dialog guide = await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != null && latest.findViewById(R.id.iv_dialog_qrcode) != null ? latest : null;
        });
        guide.findViewById(R.id.btn_dialog_confirm).performClick();
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_home);
        TestBackend.idle(300);
        // Leaving the tab and coming back must show the entry at once without offering the guide
        // again, so the latest dialog is still the first guide.
        nav.setSelectedItemId(R.id.navigation_welfare);
        View entry = await(() -> {
            View found = main.findViewById(R.id.ll_more_welfare);
            return found != null && found.getVisibility() == View.VISIBLE ? found : null;
        });
        assertNotNull(((ImageView) main.findViewById(R.id.iv_more_welfare_qrcode)).getDrawable());
        assertTrue(ShadowDialog.getLatestDialog() == guide);
    }

    @Test
    public void rewardAmountsFollowEcpmSharingRatioAndPerkRange() {
        Context context = RuntimeEnvironment.getApplication();
        // Before login the reward is 0.00, even for 10000.
        assertEquals("0.00", AdReporter.calculateReward(context, "10000"));
        new UserDataManager(context).saveUserLoginData(JsonParser.parseString(
                "{\"data\":{\"id\":\"77\",\"token\":\"t77\"}}").getAsJsonObject());
        // Logged in as user 77, the same 10000 gives 0.05, while a value that does not parse gives
        // 0.00.
        assertEquals("0.05", AdReporter.calculateReward(context, "10000"));
        assertEquals("0.00", AdReporter.calculateReward(context, "none"));
        assertEquals(0.03, AdReporter.calculateTotalScore("3000"), 0);
        // The perk leaves 0.05 unchanged when the fourth argument is 0, when the range has one
        // value, or when it does not parse. With 0.20,0.10 the result lies between 0.10 and 0.20,
        // so the bounds may come in either order.
        assertEquals(0.05f, TodayCoinManager.calculateFinalAmountWithPerk(context, "adjl", 0.05f, 0, "0.10,0.20"), 0);
        assertEquals(0.05f, TodayCoinManager.calculateFinalAmountWithPerk(context, "adjl", 0.05f, 1, "0.01"), 0);
        assertEquals(0.05f, TodayCoinManager.calculateFinalAmountWithPerk(context, "adjl", 0.05f, 1, "x"), 0);
        float perk = TodayCoinManager.calculateFinalAmountWithPerk(context, "adjl", 0.05f, 1, "0.20,0.10");
        assertTrue(perk >= 0.10f && perk <= 0.20f);
    }

    private static MainActivity startMain() {
        // Consent is granted before MainActivity is built; every test on the main screen starts
        // here.
        PrivacyConsentManager.grantConsent(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static MainActivity welfareTab(String account) throws Exception {
        // Login comes before the welfare tab is selected, then 500 ms of idle time lets the tab
        // load.
        MainActivity main = startMain();
        TestBackend.loginWithAlipay(main, account);
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_welfare);
        TestBackend.idle(500);
        return main;
    }

    /** Waits for the income dialog the settlement opens and returns the amount it shows. */
    private static String incomeShown(MainActivity main) throws Exception {
        // The fragment may only appear after a server round trip, hence polling rather than a
        // single lookup.
        DialogFragment income = await(() -> (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("IncomeDialogHelper"));
        return text(income.getDialog(), R.id.tv_dialog_title);
    }

    private static void vpn(MainActivity main, boolean on) {
        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        // Replaces the capabilities of every known network, using VPN when on and Wi-Fi otherwise,
        // so turning it off also clears the VPN.
        for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(on ? NetworkCapabilities.TRANSPORT_VPN : NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        }
    }

    private static void touch(View view, int action, float dy) {
        long now = SystemClock.uptimeMillis();
        // Touches at x 10 and y 10 plus dy, with both timestamps set to now; the pooled event is
        // recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10 + dy, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** How many of AdReporter's log lines hold the text. */
    private static long logged(String text) {
        return ShadowLog.getLogsForTag("AdReporter").stream().filter(log -> log.msg.contains(text)).count();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
