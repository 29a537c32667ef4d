/*
 * Drives one full scenario on a MainActivity built by Robolectric against the backend set up by
 * TestBackend. It logs in through the Alipay dialog flow and finds the welcome DialogFragment by
 * its tag. It then waits for the reward title filled in from the server reply and checks the
 * headline. Last, it taps the go-to-welfare button and checks which bottom navigation item is
 * selected.
 */
package com.raldetra.print;

import static com.raldetra.print.TestBackend.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** After a login the welcome dialog offers the day's perks from the stand-in and leads to welfare. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-hdpi")
public class WelcomeDialogTest extends TestBackend {

    @Test
    public void loginWelcomeShowsTheDailyBagAndOpensTheWelfareTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives the activity's first requests real time on the network threads, and the main
        // looper time to handle their replies, before the login flow starts tapping views.
        idle(300);
        TestBackend.loginWithAlipay(main, "welcome@test");
        DialogFragment welcome = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("login_welfare_welcome");
        assertNotNull(welcome);
        Dialog dialog = welcome.getDialog();
        TextView title = dialog.findViewById(R.id.welcome_reward_title);
        // The title changes only after the daily bag reply arrives, so this polls up to 100 times
        // at 50 ms of looper time each. If the text never arrives, the assertEquals below reports
        // the text that was last seen.
        for (int i = 0; i < 100 && !title.getText().toString().equals("每日福袋，现金相送"); i++) idle(50);
        assertEquals("每日福袋，现金相送", title.getText().toString());
        assertEquals("天天领现金", ((TextView) dialog.findViewById(R.id.welcome_headline)).getText().toString());

        dialog.findViewById(R.id.welcome_go_welfare).performClick();
        // Idles so that any work the click posted to the main looper runs before the selected tab
        // is read.
        idle(300);
        assertEquals(R.id.navigation_welfare, ((BottomNavigationView) main.findViewById(R.id.nav_view)).getSelectedItemId());
    }
}
