/*
 * Launches the app the way Android does and follows it to each bottom tab, saving snapshots along
 * the way. The single test finds the launcher activity through the package manager and agrees to
 * the privacy consent. It waits for the splash ad and for the start of MainActivity, then selects
 * every bottom-navigation item in turn. save renders a view into a PNG under target/screens at
 * each step, and the qualifiers fix a 360 by 720 dp hdpi screen.
 */
package com.raldetra.print;

import static com.raldetra.print.TestBackend.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does, against the backend stand-in, and saves a PNG of each screen
 * under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-hdpi")
public class AppStartTest extends TestBackend {

    @Test
    public void startsThroughConsentAndSplashAdToEachTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SmokeApplication);
        // The launcher comes from the app's declared launch intent, not from a class named in the
        // test, so the test follows whatever activity starts the app.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        idle(200);
        Dialog consent = ShadowDialog.getLatestDialog();
        save(consent.getWindow().getDecorView(), "1-privacy-consent");
        consent.findViewById(R.id.button_agree).performClick();

        ViewGroup adContainer = splash.findViewById(R.id.splash_ad_container);
        boolean adSaved = false;
        Intent next = null;
        // Polls for at most 300 rounds of 100 ms. The ad snapshot is taken once, the first time
        // the ad container has a child, and the loop ends as soon as the splash records a started
        // activity.
        for (int i = 0; i < 300 && next == null; i++) {
            idle(100);
            if (!adSaved && adContainer.getChildCount() > 0) {
                save(splash.getWindow().getDecorView(), "2-splash-ad");
                adSaved = true;
            }
            next = shadowOf(app).getNextStartedActivity();
        }
        assertTrue("splash ad shown", adSaved);
        assertNotNull("main screen started", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // MainActivity is built from the intent the splash started, so it gets the same extras it
        // would get at a real launch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(500);
        save(main.getWindow().getDecorView(), "3-home");
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        // Selects each menu item in order. The snapshot name carries the item's index and title,
        // and the assertion checks that the selection took effect.
        for (int i = 0; i < nav.getMenu().size(); i++) {
            nav.setSelectedItemId(nav.getMenu().getItem(i).getItemId());
            idle(500);
            save(main.getWindow().getDecorView(), "4-tab-" + i + "-" + nav.getMenu().getItem(i).getTitle());
            assertEquals(nav.getMenu().getItem(i).getItemId(), nav.getSelectedItemId());
        }
    }

    static void save(View view, String name) throws Exception {
        // A view with no layout is measured at 540 by 1080 pixels. That is 360 by 720 dp at the
        // hdpi factor of 1.5, the size set in the qualifiers.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and mkdirs creates target/screens on
        // first use. The quality value 100 has no effect, because PNG is lossless.
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
