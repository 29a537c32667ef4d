package com.raldetra.print;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Starts the backend stand-in once a test run, for every Robolectric sandbox, and points the app's
 * hosts at it through print.backend.origin, as the README's start command does. Logs users in as
 * a user would.
 */
final class TestBackend {
    private TestBackend() {}

    static synchronized void start() throws Exception {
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

    /** Lets real time pass for OkHttp's threads and runs the main looper that long. */
    static void idle(long millis) throws InterruptedException {
        Thread.sleep(Math.min(millis, 50));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
