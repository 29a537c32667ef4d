/*
 * Each test calls one helper directly with the application context instead of going through a
 * screen, then checks the value or stored state it leaves behind. Tests that change process-wide
 * state restore it in finally blocks so later tests see the defaults: the default time zone, the
 * CheckinDataManager singleton field and the http.proxyHost property. The login helper stores a
 * minimal reply holding only an id and token, which is enough for the helpers to treat the user as
 * logged in.
 */
package com.raldetra.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.raldetra.print.data.CoinAccount;
import com.raldetra.print.net.ApiConstants;
import com.raldetra.print.net.RsaUtil;
import com.raldetra.print.security.SecurityCheckUtil;
import com.raldetra.print.ui.welfare.CheckinDataManager;
import com.raldetra.print.util.CoinTextAnimator;
import com.raldetra.print.util.ImmersiveUtil;
import com.raldetra.print.util.ProcessHistoryStore;
import com.raldetra.print.util.TodayCoinManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.crypto.Cipher;

/**
 * The rules the jobs rest on: routing, accounts, coins, check-in, security, key exchange, history,
 * system bars.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a login reply from the id alone, sets the token to t plus that id, and stores it as
     * the current user.
     */
    private UserDataManager login(String id) {
        UserDataManager user = new UserDataManager(context);
        user.saveUserLoginData(JsonParser.parseString(
                "{\"data\":{\"id\":\"" + id + "\",\"token\":\"t" + id + "\"}}").getAsJsonObject());
        return user;
    }

    @Test
    public void loginFieldsSentAsNullAreLeftOutAndTheLoginIsStored() {
        UserDataManager user = new UserDataManager(context);
        // A field sent as JSON null must be left out rather than break the save, and the login is
        // still stored.
        user.saveUserLoginData(JsonParser.parseString(
                "{\"data\":{\"id\":\"5\",\"token\":\"t5\",\"alipay_account\":null}}").getAsJsonObject());
        assertTrue(user.isLoggedIn());
        assertEquals("t5", user.getToken());
        // A second, different login replaces the first, so the token becomes t6.
        user.saveAlipayLoginData(JsonParser.parseString("{\"data\":{\"id\":\"6\",\"token\":\"t6\","
                + "\"package_name\":\"com.raldetra.print\",\"user_name\":null}}").getAsJsonObject(), "a@b.c", "");
        assertEquals("t6", user.getToken());
    }

    @Test
    public void checkInStreakGoesOnOverADaylightSavingDay() throws Exception {
        // The default zone is kept here and restored in finally, so the DST zone set below cannot
        // leak into later tests.
        TimeZone zone = TimeZone.getDefault();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Clocks move forward at noon yesterday, so yesterday lasted 23 hours.
        TimeZone.setDefault(new SimpleTimeZone(0, "DST", yesterday.get(Calendar.MONTH),
                yesterday.get(Calendar.DAY_OF_MONTH), 0, 12 * 3600000,
                (yesterday.get(Calendar.MONTH) + 6) % 12, 1, 0, 12 * 3600000));
        // The singleton is cleared by reflection both before and after the test, so getInstance
        // builds a fresh manager under the DST zone and rereads the seeded prefs.
        Field instance = CheckinDataManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        try {
            instance.set(null, null);
            // Seeds a three-day streak ending at now minus exactly 24 hours; even though yesterday
            // had only 23 hours, checking in today must raise the streak to 4.
            context.getSharedPreferences("checkin_data", Context.MODE_PRIVATE).edit()
                    .putString("last_checkin_date", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                            .format(new Date(System.currentTimeMillis() - 86400000L)))
                    .putInt("continuous_days", 3).commit();
            CheckinDataManager checkin = CheckinDataManager.getInstance(context);
            assertTrue(checkin.checkIn());
            assertEquals(4, checkin.getContinuousCheckinDays());
        } finally {
            TimeZone.setDefault(zone);
            instance.set(null, null);
        }
    }

    @Test
    public void todayCoinsShowTheLastValueSetWhileARollRuns() {
        TextView coins = new TextView(context);
        // Sets 1, then 2, then 1 while a roll is running; after a second of idle time the text
        // shows the last value with two decimals, not the largest.
        CoinTextAnimator.setTodayCoins(coins, 1f);
        CoinTextAnimator.setTodayCoins(coins, 2f);
        CoinTextAnimator.setTodayCoins(coins, 1f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("1.00", coins.getText().toString());
    }

    @Test
    public void hidingTheNavigationBarKeepsAHiddenStatusBarHidden() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With both flags true the status bar is hidden; the later hideNavigationBar must keep
        // SYSTEM_UI_FLAG_FULLSCREEN set rather than overwrite it.
        ImmersiveUtil.keepOnlyAppTabBar(activity, true, true);
        ImmersiveUtil.hideNavigationBar(activity);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void routingPrefixesBusinessSegmentsAndLeavesOthers() {
        String base = ApiConstants.BASE_API_URL;
        // Business paths such as perk and ad_trace gain the v2_ prefix on the app's base URL,
        // while KUAISHOU_AD_TRACK and a path on another host are returned as given.
        assertEquals(base + "/api/v2_perk/daily_bag", ApiConstants.routeUrl(ApiConstants.DAILY_BAG));
        assertEquals(base + "/api/v2_ad_trace/upload", ApiConstants.routeUrl(ApiConstants.AD_TRACE_UPLOAD));
        assertEquals(ApiConstants.KUAISHOU_AD_TRACK, ApiConstants.routeUrl(ApiConstants.KUAISHOU_AD_TRACK));
        assertEquals("https://other.example/api/perk/x", ApiConstants.routeUrl("https://other.example/api/perk/x"));
    }

    @Test
    public void todayCoinsAreKeptPerAccountAndOnlyRise() {
        login("7");
        // The account key is CoinAccount.key of a channel-and-base string and user id 7.
        String key = TodayCoinManager.getCurrentAccountKey(context);
        assertEquals(CoinAccount.key("wechat@https://api.example", "7"), key);
        // Correcting to 3, below the local 5, is ignored, while 9 is taken, so today's total only
        // rises.
        TodayCoinManager.addTodayCoins(context, 5f);
        TodayCoinManager.correctTodayCoins(context, key, "3", System.currentTimeMillis());
        assertEquals(5f, TodayCoinManager.getTodayCoins(context), 0f);
        TodayCoinManager.correctTodayCoins(context, key, "9", System.currentTimeMillis());
        assertEquals(9f, TodayCoinManager.getTodayCoins(context), 0f);
        // A second account starts at zero and maps to a different file key, keeping the two users'
        // totals apart.
        login("8");
        assertEquals(0f, TodayCoinManager.getTodayCoins(context), 0f);
        assertNotEquals(CoinAccount.fileKey(key), CoinAccount.fileKey(TodayCoinManager.getCurrentAccountKey(context)));
    }

    @Test
    public void securityCheckFollowsServerSwitchesAndFailsOnProxy() {
        UserDataManager user = login("9");
        // With no proxy the check passes; setting http.proxyHost makes it fail, with a proxy line
        // in the report.
        assertTrue(SecurityCheckUtil.performSecurityCheck(context).isSecure);
        System.setProperty("http.proxyHost", "127.0.0.1");
        try {
            SecurityCheckUtil.SecurityCheckResult result = SecurityCheckUtil.performSecurityCheck(context);
            assertFalse(result.isSecure);
            assertTrue(result.detailReport.contains("代理"));
            // After saveCheckConfig(1, 0, "") the same proxy passes, so the stored switches decide
            // what is checked.
            user.saveCheckConfig(1, 0, "");
            assertTrue(SecurityCheckUtil.performSecurityCheck(context).isSecure);
        } finally {
            System.clearProperty("http.proxyHost");
        }
    }

    @Test
    public void keyExchangeEncryptsForThePemKeyTheServerSends() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The public key is wrapped in PEM armour; Base64.DEFAULT adds the line breaks and the
        // newline that ends just before the END line.
        String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT)
                + "-----END PUBLIC KEY-----\n";
        String sealed = RsaUtil.encryptWithPublicKey("0123456789abcdef", pem);
        // Decrypting with the private key and PKCS#1 v1.5 padding recovers the 16-character key,
        // so encryptWithPublicKey must use that same padding.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertEquals("0123456789abcdef", new String(cipher.doFinal(Base64.decode(sealed, Base64.DEFAULT)),
                StandardCharsets.UTF_8));
    }

    @Test
    public void processHistoryCountsPerFeatureUntilCleared() {
        // Two records under different features give a today count of 2 and a count of 1 for each
        // feature, and the last title is the one added second.
        ProcessHistoryStore.addRecord(context, "图片编辑", "content://a");
        ProcessHistoryStore.addRecord(context, "二维码/条码", "content://b");
        assertEquals(2, ProcessHistoryStore.getTodayCount(context));
        assertEquals(1, ProcessHistoryStore.getFeatureCount(context, "图片编辑"));
        assertEquals("二维码/条码", ProcessHistoryStore.getLastTitle(context));
        // clear empties the store, so the total count drops back to 0.
        ProcessHistoryStore.clear(context);
        assertEquals(0, ProcessHistoryStore.getTotalCount(context));
    }
}
