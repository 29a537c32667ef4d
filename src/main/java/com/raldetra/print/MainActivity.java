/*
 * Hosts the bottom navigation bar and ties it to the Navigation component, keeping the checked
 * tab, the status-bar style and the tab tint in step with the current destination. onCreate
 * inflates the binding, pins the bar to the screen bottom, binds it to the NavController and
 * registers a destination listener. onResume and regained window focus run the same sync again,
 * because the listener only fires on navigation. The lightStatusBar flag is shared between the
 * listener and onWindowFocusChanged, so immersive mode is reapplied with the same style. Public
 * methods let other screens switch to the welfare tab, show a pending welcome dialog, and resume
 * home promotions once that dialog closes.
 */
package com.raldetra.print;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.navigation.NavigationBarMenuView;
import com.raldetra.print.databinding.ActivityMainBinding;
import com.raldetra.print.ui.home.HomeFragment;
import com.raldetra.print.util.ImmersiveMode;
import com.raldetra.print.util.InvitationApi;
import com.raldetra.print.util.KuaishouMonitorUtil;
import com.raldetra.print.util.PrivacyConsentManager;
import com.raldetra.print.util.WelfareWelcomeDialog;

/**
 * 主活动页面
 * 负责管理底部导航栏和Fragment切换
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Null until onCreate inflates it; the public methods check it so that calls made before the
     * views exist do nothing.
     */
    private ActivityMainBinding binding;
    private NavController navController;
    /**
     * True only while the welfare destination is current; kept so that immersive mode can be
     * reapplied with the same status-bar style when focus returns.
     */
    private boolean lightStatusBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersiveMode.apply(this);

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Installs the insets handling before the bar is bound to navigation, so the first inset
        // dispatch already finds the listener.
        forceBottomNavStickToScreenBottom(navView);

        // 获取NavController
        navController = Navigation.findNavController(this, R.id.nav_host_fragment_activity_main);
        
        // 将BottomNavigationView与NavController绑定
        NavigationUI.setupWithNavController(binding.navView, navController);
        // If a destination is already current, NavController invokes a newly added listener at
        // once, so the start destination also gets its status-bar style and tab sync.
        navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
            // Only the welfare tab passes true; every other destination passes false, including
            // those that are mapped onto the home or profile tab.
            lightStatusBar = destination.getId() == R.id.navigation_welfare;
            ImmersiveMode.apply(getWindow(), lightStatusBar);
            syncBottomNavigationSelection(destination);
        });
        // Runs once per activity creation, so a recreated activity reports again.
        KuaishouMonitorUtil.reportAppActive(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The profile prefetch runs on every resume, but only once privacy consent has been given;
        // the welfare guide is checked every time, and WelfareWelcomeDialog decides whether
        // anything is pending.
        if (PrivacyConsentManager.hasConsent(this)) {
            InvitationApi.prefetchProfile(this);
        }
        showLoginWelfareGuide();
    }

    public void showLoginWelfareGuide() {
        if (binding == null) {
            return;
        }
        WelfareWelcomeDialog.showIfPending(this);
    }

    /**
     * Selecting the item goes through the listener that NavigationUI installed, so navigation and
     * the destination listener run as if the tab had been tapped.
     */
    public void openWelfarePage() {
        if (binding != null) {
            binding.navView.setSelectedItemId(R.id.navigation_welfare);
        }
    }

    public void onWelfareGuideClosed() {
        if (binding == null) {
            return;
        }
        // Posted to the root view so that it runs after the current callback finishes; the checks
        // inside drop the work if the activity is ending or its state is already saved.
        binding.getRoot().post(() -> {
            if (isFinishing() || isDestroyed() || getSupportFragmentManager().isStateSaved()) {
                return;
            }
            Fragment navHostFragment = getSupportFragmentManager()
                    .findFragmentById(R.id.nav_host_fragment_activity_main);
            if (navHostFragment == null) {
                return;
            }
            // The primary navigation fragment of the nav host is the destination on screen, so
            // promotions resume only when a resumed HomeFragment is showing; closing the guide
            // over any other tab does nothing.
            Fragment primary = navHostFragment.getChildFragmentManager()
                    .getPrimaryNavigationFragment();
            if (primary instanceof HomeFragment && primary.isResumed()) {
                ((HomeFragment) primary).resumeHomePromotions();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The destination listener does not fire when the activity merely comes back to the
        // foreground, so the checked tab is synced again here.
        if (navController != null) {
            syncBottomNavigationSelection(navController.getCurrentDestination());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs only on gaining focus, for example after a dialog closes; it reapplies the
        // immersive flags with the remembered style and resyncs the tab.
        if (hasFocus) {
            ImmersiveMode.apply(getWindow(), lightStatusBar);
            if (navController != null) {
                syncBottomNavigationSelection(navController.getCurrentDestination());
            }
        }
    }

    /**
     * Maps the destination to the tab that should look selected, then re-tints the bar.
     * Sub-screens without a tab of their own fall back to a parent tab: dashboard maps to profile,
     * and text recognition, code recognition and image editor map to home. For example, navigating
     * to navigation_code_recognition checks the home item. A destination with no menu item and no
     * mapping leaves the current check unchanged.
     */
    private void syncBottomNavigationSelection(NavDestination destination) {
        if (destination == null || binding == null) {
            return;
        }
        int destinationId = destination.getId();
        if (destinationId == R.id.navigation_dashboard) {
            destinationId = R.id.navigation_profile;
        } else if (destinationId == R.id.navigation_text_recognition
                || destinationId == R.id.navigation_code_recognition
                || destinationId == R.id.navigation_image_editor) {
            destinationId = R.id.navigation_home;
        }

        MenuItem item = binding.navView.getMenu().findItem(destinationId);
        // Only calls setChecked when the state actually differs.
        if (item != null && !item.isChecked()) {
            item.setChecked(true);
        }

        ColorStateList tintList = ContextCompat.getColorStateList(
                this, R.color.nav_item_tint);
        binding.navView.setItemIconTintList(tintList);
        binding.navView.setItemTextColor(tintList);

        NavigationBarMenuView menuView = (NavigationBarMenuView) binding.navView.getMenuView();
        NavigationBarItemView welfareItem = menuView.findItemView(R.id.navigation_welfare);
        if (welfareItem != null && tintList != null) {
            // The welfare item gets a one-colour list built from the tint's checked-state colour,
            // falling back to its default colour, so this item looks selected whether or not it is
            // checked.
            ColorStateList welfareTintList = ColorStateList.valueOf(
                    tintList.getColorForState(
                            new int[] {android.R.attr.state_checked},
                            tintList.getDefaultColor()));
            welfareItem.setIconTintList(welfareTintList);
            welfareItem.setTextColor(welfareTintList);
        }
    }

    /**
     * Zeroes the bar's bottom padding and bottom margin on every inset dispatch, and returns
     * CONSUMED so the insets are not passed on to the bar's children; as a result the bar sits
     * flush with the screen bottom.
     */
    private void forceBottomNavStickToScreenBottom(BottomNavigationView navView) {
        if (navView == null) {
            return;
        }

        ViewCompat.setOnApplyWindowInsetsListener(navView, (view, windowInsets) -> {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), 0);

            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams =
                        (ViewGroup.MarginLayoutParams) layoutParams;
                // Layout params are reassigned only when the margin really changes, so repeated
                // dispatches do not trigger extra layout requests.
                if (marginLayoutParams.bottomMargin != 0) {
                    marginLayoutParams.bottomMargin = 0;
                    view.setLayoutParams(marginLayoutParams);
                }
            }

            return WindowInsetsCompat.CONSUMED;
        });
        // Asks for a fresh dispatch so the listener runs even if insets were delivered before it
        // was attached.
        navView.requestApplyInsets();
    }
}
