package com.raldetra.print;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldetra.print.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.a.b;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * The base of the app tests: starts the backend stand-in once a test run, for every Robolectric
 * sandbox, and points the app's hosts at it through print.backend.origin, as the README's start
 * command does; settles the looper after each test. Logs users in as a user would.
 */
public abstract class TestBackend {

    @BeforeClass
    public static synchronized void start() throws Exception {
        if (System.getProperty("print.backend.origin") == null) {
            System.setProperty("print.backend.origin", backend.BackendServer.start(0).origin());
        }
    }

    /**
     * Opens the profile tab, taps the avatar, picks Alipay, types the account and submits, then
     * waits until the app has stored the login (a new account is a new user on the stand-in).
     */
    static void loginWithAlipay(MainActivity main, String account) throws Exception {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_profile);
        idle(300);
        main.findViewById(R.id.image_avatar).performClick();
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alipay_login).performClick();
        idle(100);
        Dialog alipay = ShadowDialog.getLatestDialog();
        ((EditText) alipay.findViewById(R.id.input_alipay_account)).setText(account);
        alipay.findViewById(R.id.button_alipay_submit).performClick();
        UserDataManager user = new UserDataManager(main);
        for (int i = 0; i < 200 && !user.isLoggedIn(); i++) idle(50);
        assertTrue("logged in as " + account, user.isLoggedIn());
        idle(200);
    }

    /**
     * Plays the WeChat app for a login started from the profile tab (see startWeChatLogin) and
     * answers it with a new code. Each call is a new WeChat user. Returns the WXEntryActivity left
     * open (it may show the invite dialog).
     */
    static WXEntryActivity loginWithWeChat(MainActivity main) throws Exception {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                weChatAnswer(startWeChatLogin(main), 0)).setup().get();
        UserDataManager user = new UserDataManager(main);
        for (int i = 0; i < 200 && !user.isLoggedIn(); i++) idle(50);
        assertTrue("logged in with WeChat", user.isLoggedIn());
        idle(200);
        return entry;
    }

    /**
     * Installs com.tencent.mm with the signature the WeChat SDK checks and the open SDK version it
     * reads (this SDK's, so every request it sends is supported), taps the profile's login
     * and its WeChat button, and returns the auth request the SDK sent to WeChat.
     */
    static Intent startWeChatLogin(MainActivity main) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        wechat.applicationInfo.metaData = new android.os.Bundle();
        wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION",
                com.tencent.mm.opensdk.constants.Build.SDK_INT);
        shadowOf(app.getPackageManager()).installPackage(wechat);

        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_profile);
        idle(300);
        main.findViewById(R.id.image_avatar).performClick();
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_wechat_login).performClick();
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertTrue("auth request sent to WeChat", sent != null
                && "com.tencent.mm".equals(sent.getComponent().getPackageName()));
        // The SDK sends it through a PendingIntent, which the next request updates in place.
        return new Intent(sent);
    }

    /**
     * The intent WeChat opens WXEntryActivity with to answer an auth request: the SDK's SendAuth
     * response with the request's state, a new code and errCode, signed as the SDK checks.
     */
    static Intent weChatAnswer(Intent request, int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.state = new SendAuth.Req(request.getExtras()).state;
        resp.code = UUID.randomUUID().toString();
        return weChatAnswer(resp, WXEntryActivity.class,
                request.getStringExtra("_mmessage_content").replace("sendreq", "sendresp"));
    }

    /** The intent WeChat opens an entry activity with to hand it a response, signed as the SDK checks. */
    static Intent weChatAnswer(BaseResp resp, Class<?> entry, String content) {
        android.os.Bundle extras = new android.os.Bundle();
        resp.toBundle(extras);
        int sdkVersion = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        return new Intent(RuntimeEnvironment.getApplication(), entry)
                .putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", b.a(content, sdkVersion, "com.tencent.mm"));
    }

    /**
     * Sends the stand-in a plain form at a path it serves, as a part outside the app would (WeChat,
     * a second sender), and returns its reply.
     */
    static JsonObject post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getProperty("print.backend.origin") + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * Lets the ad trace outbox empty and its last drain run: the trace worker is static, and a
     * drain still pending with this test's app would leave the next test's traces unsent.
     */
    static void letAdTracesDrain() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        await(() -> {
            File[] outboxes = files.listFiles((dir, name) -> name.startsWith("pending_ad_traces_"));
            for (File outbox : outboxes == null ? new File[0] : outboxes) {
                if (outbox.list((dir, name) -> name.endsWith(".json")).length > 0) return null;
            }
            return files;
        });
        Thread.sleep(2500);
    }

    /** Lets real time pass for OkHttp's threads and runs the main looper that long. */
    static void idle(long millis) throws InterruptedException {
        Thread.sleep(Math.min(millis, 50));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits, idling, until found gives a value, and returns it. */
    static <T> T await(Supplier<T> found) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            T value = found.get();
            if (value != null) return value;
            idle(100);
        }
        T value = found.get();
        assertNotNull(value);
        return value;
    }

    /**
     * Runs the main looper for a second of real time, so replies still on their way land while
     * this test's app is alive and not in the next test's start.
     */
    @After
    public void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) idle(50);
    }
}
