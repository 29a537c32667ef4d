package com.raldetra.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonParser;
import com.raldetra.print.data.CoinAccount;
import com.raldetra.print.net.ApiConstants;
import com.raldetra.print.net.RsaUtil;
import com.raldetra.print.security.SecurityCheckUtil;
import com.raldetra.print.util.ProcessHistoryStore;
import com.raldetra.print.util.TodayCoinManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

/** The rules the jobs rest on: routing, accounts, coins, security, key exchange, history. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private UserDataManager login(String id) {
        UserDataManager user = new UserDataManager(context);
        user.saveUserLoginData(JsonParser.parseString(
                "{\"data\":{\"id\":\"" + id + "\",\"token\":\"t" + id + "\"}}").getAsJsonObject());
        return user;
    }

    @Test
    public void routingPrefixesBusinessSegmentsAndLeavesOthers() {
        String base = ApiConstants.BASE_API_URL;
        assertEquals(base + "/api/v2_perk/daily_bag", ApiConstants.routeUrl(ApiConstants.DAILY_BAG));
        assertEquals(base + "/api/v2_ad_trace/upload", ApiConstants.routeUrl(ApiConstants.AD_TRACE_UPLOAD));
        assertEquals(ApiConstants.KUAISHOU_AD_TRACK, ApiConstants.routeUrl(ApiConstants.KUAISHOU_AD_TRACK));
        assertEquals("https://other.example/api/perk/x", ApiConstants.routeUrl("https://other.example/api/perk/x"));
    }

    @Test
    public void todayCoinsAreKeptPerAccountAndOnlyRise() {
        login("7");
        String key = TodayCoinManager.getCurrentAccountKey(context);
        assertEquals(CoinAccount.key("wechat@https://api.example", "7"), key);
        TodayCoinManager.addTodayCoins(context, 5f);
        TodayCoinManager.correctTodayCoins(context, key, "3", System.currentTimeMillis());
        assertEquals(5f, TodayCoinManager.getTodayCoins(context), 0f);
        TodayCoinManager.correctTodayCoins(context, key, "9", System.currentTimeMillis());
        assertEquals(9f, TodayCoinManager.getTodayCoins(context), 0f);
        login("8");
        assertEquals(0f, TodayCoinManager.getTodayCoins(context), 0f);
        assertNotEquals(CoinAccount.fileKey(key), CoinAccount.fileKey(TodayCoinManager.getCurrentAccountKey(context)));
    }

    @Test
    public void securityCheckFollowsServerSwitchesAndFailsOnProxy() {
        UserDataManager user = login("9");
        assertTrue(SecurityCheckUtil.performSecurityCheck(context).isSecure);
        System.setProperty("http.proxyHost", "127.0.0.1");
        try {
            SecurityCheckUtil.SecurityCheckResult result = SecurityCheckUtil.performSecurityCheck(context);
            assertFalse(result.isSecure);
            assertTrue(result.detailReport.contains("代理"));
            user.saveCheckConfig(1, 0, "");
            assertTrue(SecurityCheckUtil.performSecurityCheck(context).isSecure);
        } finally {
            System.clearProperty("http.proxyHost");
        }
    }

    @Test
    public void keyExchangeEncryptsForThePemKeyTheServerSends() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT)
                + "-----END PUBLIC KEY-----\n";
        String sealed = RsaUtil.encryptWithPublicKey("0123456789abcdef", pem);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertEquals("0123456789abcdef", new String(cipher.doFinal(Base64.decode(sealed, Base64.DEFAULT)),
                StandardCharsets.UTF_8));
    }

    @Test
    public void processHistoryCountsPerFeatureUntilCleared() {
        ProcessHistoryStore.addRecord(context, "图片编辑", "content://a");
        ProcessHistoryStore.addRecord(context, "二维码/条码", "content://b");
        assertEquals(2, ProcessHistoryStore.getTodayCount(context));
        assertEquals(1, ProcessHistoryStore.getFeatureCount(context, "图片编辑"));
        assertEquals("二维码/条码", ProcessHistoryStore.getLastTitle(context));
        ProcessHistoryStore.clear(context);
        assertEquals(0, ProcessHistoryStore.getTotalCount(context));
    }
}
