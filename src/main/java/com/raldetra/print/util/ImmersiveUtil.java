/*
 * Configures edge-to-edge, immersive system-bar state for activities, dialogs and individual
 * views. Each entry point writes the legacy system-UI visibility flags and also, on API 30+ when a
 * controller exists, the WindowInsetsController, hiding the navigation bar and choosing dark or
 * light status-bar content. Views that need room under the status bar get an insets listener that
 * adds the status-bar height to a baseline kept in view tags. Dialogs follow
 * prepareDialogForImmersive, then show, then applyDialogImmersive, which toggles
 * FLAG_NOT_FOCUSABLE around show and reasserts the state from listeners and several posted
 * retries.
 */
package com.raldetra.print.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.raldetra.print.R;

/**
 * 全面屏沉浸式工具类
 * 提供全面屏幕适配、沉浸式UI配置等功能
 */
public final class ImmersiveUtil {

    private ImmersiveUtil() {
        // 工具类，禁止实例化
    }

    /**
     * 配置沉浸式主题
     * 隐藏导航栏，适配全面屏
     * @param activity Activity实例
     */
    public static void keepOnlyAppTabBar(Activity activity) {
        // Defaults to dark status-bar content with the status bar kept visible.
        keepOnlyAppTabBar(activity, true, false);
    }

    public static void keepOnlyAppTabBar(Activity activity, boolean useDarkStatusBarContent) {
        keepOnlyAppTabBar(activity, useDarkStatusBarContent, false);
    }

    /**
     * activity is dereferenced without a null check, so callers must pass a live one. The
     * light-status-bar bit, meaning dark icons, is set only while the status bar stays visible,
     * both as a legacy flag and as the insets-controller appearance.
     */
    public static void keepOnlyAppTabBar(Activity activity, boolean useDarkStatusBarContent,
                                         boolean hideStatusBar) {
        Window window = activity.getWindow();
        // Lets content lay out behind the system bars; the inset listeners below add back the
        // padding needed to keep it clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        if (hideStatusBar) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (!hideStatusBar && useDarkStatusBarContent) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);

        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        disableNavigationBarScrim(window);

        // The controller path runs in addition to the legacy flags, not instead of them. The
        // appearance call changes only the light-status-bar bit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && window.getInsetsController() != null) {
            int hiddenBars = WindowInsets.Type.navigationBars();
            if (hideStatusBar) {
                hiddenBars |= WindowInsets.Type.statusBars();
            }
            window.getInsetsController().hide(hiddenBars);
            window.getInsetsController().setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            window.getInsetsController().setSystemBarsAppearance(
                    !hideStatusBar && useDarkStatusBarContent
                            ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        }
    }

    /**
     * 处理顶部栏的状态栏适配
     * 为顶部View设置paddingTop，避免被状态栏遮挡
     * @param topView 顶部视图（如标题栏、头部容器等）
     */
    public static void applyStatusBarInsetToTopBar(View topView) {
        if (topView == null) return;

        // The first inset dispatch stores the original height and paddingTop in tags, and every
        // dispatch adds the status-bar height to those baselines, so repeated dispatches do not
        // stack. Example: height 56px, paddingTop 8px and a 24px status bar give 80px and 32px
        // each time. The insets are returned unconsumed, so children still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(topView, (v, windowInsets) -> {
            Insets statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());

            // 首次应用时记录原始高度（LayoutParams 中的值）
            if (v.getTag(R.id.immersive_original_height) == null) {
                // A view without layout params is recorded as WRAP_CONTENT, which the height step
                // below skips.
                int originalHeight = v.getLayoutParams() != null
                        ? v.getLayoutParams().height
                        : ViewGroup.LayoutParams.WRAP_CONTENT;
                v.setTag(R.id.immersive_original_height, originalHeight);
            }

            // 记录原始paddingTop（如果之前没有记录）
            if (v.getTag(R.id.immersive_original_padding_top) == null) {
                int originalPaddingTop = v.getPaddingTop();
                v.setTag(R.id.immersive_original_padding_top, originalPaddingTop);
            }

            // 获取原始高度和padding
            int originalHeight = (int) v.getTag(R.id.immersive_original_height);
            int originalPaddingTop = (int) v.getTag(R.id.immersive_original_padding_top);

            // 调整高度：原始高度 + 状态栏高度（仅当原始高度为具体数值时）
            if (v.getLayoutParams() != null && originalHeight > 0) {
                // MATCH_PARENT and WRAP_CONTENT are negative, so only a fixed pixel height is
                // enlarged.
                v.getLayoutParams().height = originalHeight + statusBarInsets.top;
                v.requestLayout();
            }

            // 调整paddingTop：原始padding + 状态栏高度
            v.setPadding(
                    v.getPaddingLeft(),
                    originalPaddingTop + statusBarInsets.top,
                    v.getPaddingRight(),
                    v.getPaddingBottom()
            );

            return windowInsets;
        });
    }

    /**
     * 处理容器的顶部padding适配
     * 为容器View设置paddingTop，避免内容被状态栏遮挡
     * @param container 容器视图（如ScrollView、LinearLayout等）
     */
    public static void applyStatusBarPaddingToContainer(View container) {
        if (container == null) return;

        // Adjusts padding only and leaves the height alone. It uses the same padding-top tag key
        // as the top-bar method, so calling both on one view shares one baseline.
        ViewCompat.setOnApplyWindowInsetsListener(container, (v, windowInsets) -> {
            Insets statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());

            // Read on every dispatch but stored only the first time, because later values already
            // include the inset.
            int currentPaddingTop = v.getPaddingTop();
            if (v.getTag(R.id.immersive_original_padding_top) == null) {
                v.setTag(R.id.immersive_original_padding_top, currentPaddingTop);
            }
            int originalPaddingTop = (int) v.getTag(R.id.immersive_original_padding_top);

            v.setPadding(
                    v.getPaddingLeft(),
                    originalPaddingTop + statusBarInsets.top,
                    v.getPaddingRight(),
                    v.getPaddingBottom()
            );

            return windowInsets;
        });
    }

    /**
     * 隐藏导航栏
     * 保留当前的浅色状态栏设置和已隐藏的状态栏
     * @param window Window实例
     */
    public static void hideNavigationBar(Window window) {
        if (window == null) return;

        View decorView = window.getDecorView();
        int systemUiVisibility = decorView.getSystemUiVisibility();

        // 设置系统UI可见性标志，隐藏导航栏
        int newFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        // 如果使用深色状态栏内容，保持可见性设置
        if ((systemUiVisibility & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0) {
            // Keeps the light-status-bar bit already on the window, so dark icons survive this
            // call.
            newFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        // A status bar the window already hides stays hidden.
        newFlags |= systemUiVisibility & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        decorView.setSystemUiVisibility(newFlags);

        // 设置导航栏颜色为透明
        window.setNavigationBarColor(Color.TRANSPARENT);
        disableNavigationBarScrim(window);

        // Android 11+ 使用 WindowInsetsController
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30+ the controller hides the navigation bar as well, and a swipe reveals it
            // only transiently.
            if (window.getInsetsController() != null) {
                window.getInsetsController().hide(WindowInsets.Type.navigationBars());
                window.getInsetsController().setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    /**
     * 隐藏导航栏（便捷方法，接受Activity）
     * @param activity Activity实例
     */
    public static void hideNavigationBar(Activity activity) {
        if (activity == null) return;
        hideNavigationBar(activity.getWindow());
    }

    /**
     * 关闭系统为导航栏、状态栏强制添加的对比度遮罩。
     */
    public static void disableNavigationBarScrim(Window window) {
        if (window == null) return;
        // Both contrast setters need API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
            window.setStatusBarContrastEnforced(false);
        }
    }

    public static void prepareDialogForImmersive(Dialog dialog) {
        // Copies the host activity's current status-bar appearance. With no resolvable activity,
        // hasLightStatusBar defaults to true, which means dark content.
        prepareDialogForImmersive(dialog, hasLightStatusBar(resolveActivity(dialog == null
                ? null
                : dialog.getContext())));
    }

    /**
     * Must run before show. The window is made non-focusable here and stays that way until
     * applyDialogImmersive clears the flag. The activity window is set first and then the
     * dialog's, so both agree before the dialog appears.
     */
    public static void prepareDialogForImmersive(Dialog dialog, boolean useDarkStatusBarContent) {
        if (dialog == null || dialog.getWindow() == null) return;
        Window window = dialog.getWindow();

        // 显示前暂时设为不可获取焦点
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        Activity activity = resolveActivity(dialog.getContext());
        if (activity != null) {
            applyDialogStatusBarAppearance(activity.getWindow(), useDarkStatusBarContent);
            hideNavigationBar(activity);
        }
        applyDialogStatusBarAppearance(window, useDarkStatusBarContent);
        hideNavigationBar(window);
    }

    public static void showImmersive(Dialog dialog) {
        // A dialog that is already showing is left alone, so its listeners and posted retries are
        // not added a second time.
        if (dialog == null || dialog.isShowing()) return;
        showImmersive(dialog, hasLightStatusBar(resolveActivity(dialog.getContext())));
    }

    /**
     * Order matters: prepare runs before show so the window is added non-focusable, and apply runs
     * after show to restore focus and reassert the state.
     */
    public static void showImmersive(Dialog dialog, boolean useDarkStatusBarContent) {
        if (dialog == null || dialog.isShowing()) return;
        prepareDialogForImmersive(dialog, useDarkStatusBarContent);
        dialog.show();
        applyDialogImmersive(dialog, useDarkStatusBarContent);
    }

    /**
     * 在 Dialog 显示后调用，重新应用沉浸式设置
     * @param dialog Dialog实例
     */
    public static void applyDialogImmersive(Dialog dialog) {
        if (dialog == null || dialog.getWindow() == null) return;
        // Derives the content choice from the host activity in the same way as
        // prepareDialogForImmersive, read after show.
        applyDialogImmersive(dialog, hasLightStatusBar(resolveActivity(dialog.getContext())));
    }

    public static void applyDialogImmersive(Dialog dialog, boolean useDarkStatusBarContent) {
        if (dialog == null || dialog.getWindow() == null) return;

        Window window = dialog.getWindow();
        Activity activity = resolveActivity(dialog.getContext());

        // 先设置 Activity 的沉浸模式（如果存在）
        if (activity != null) {
            applyDialogStatusBarAppearance(activity.getWindow(), useDarkStatusBarContent);
            hideNavigationBar(activity);
        }

        applyDialogStatusBarAppearance(window, useDarkStatusBarContent);
        hideNavigationBar(window);

        // 恢复 Dialog 的焦点，然后再次应用沉浸设置
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // The state was applied once while the window was non-focusable and is applied again here
        // after focus is allowed.
        applyDialogStatusBarAppearance(window, useDarkStatusBarContent);
        hideNavigationBar(window);

        // 监听 SystemUI 可见性变化，重新应用沉浸状态
        window.getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // setOnSystemUiVisibilityChangeListener holds a single listener, so a
                        // later call replaces this one. Each visibility change rewrites the
                        // dialog's state.
                        applyDialogStatusBarAppearance(window, useDarkStatusBarContent);
                        hideNavigationBar(window);
                    }
        });

        // 监听 Window 焦点变化，获得焦点时重新隐藏系统 UI（只安装一次）
        if (window.getDecorView().getTag(R.id.immersive_focus_listener_installed) == null) {
            // A ViewTreeObserver keeps every listener added to it, so this tag limits the focus
            // listener to one per dialog window. That listener keeps the flag value from the first
            // call.
            window.getDecorView().setTag(R.id.immersive_focus_listener_installed, true);
            window.getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(
                    new ViewTreeObserver.OnWindowFocusChangeListener() {
                        @Override
                        public void onWindowFocusChanged(boolean hasFocus) {
                            if (hasFocus) {
                                // Dialog 获得焦点时，立即重新隐藏系统 UI
                                applyDialogStatusBarAppearance(window, useDarkStatusBarContent);
                                hideNavigationBar(window);
                            }
                        }
                    }
            );
        }

        // 延迟重新应用（多个延迟时间）
        if (activity != null) {
            // Reasserts both windows immediately, then again on the next frame and after 16, 120
            // and 240 ms. No retries are scheduled when no activity is resolved.
            applyDialogStatusBarAppearance(activity.getWindow(), useDarkStatusBarContent);
            hideNavigationBar(activity);
            window.getDecorView().post(() -> {
                applyDialogStatusBarAppearance(window, useDarkStatusBarContent);
                applyDialogStatusBarAppearance(activity.getWindow(), useDarkStatusBarContent);
                hideNavigationBar(window);
                hideNavigationBar(activity);
            });
            window.getDecorView().postDelayed(() -> {
                applyDialogStatusBarAppearance(window, useDarkStatusBarContent);
                applyDialogStatusBarAppearance(activity.getWindow(), useDarkStatusBarContent);
                hideNavigationBar(window);
                hideNavigationBar(activity);
            }, 16);
            window.getDecorView().postDelayed(() -> {
                applyDialogStatusBarAppearance(window, useDarkStatusBarContent);
                applyDialogStatusBarAppearance(activity.getWindow(), useDarkStatusBarContent);
                hideNavigationBar(window);
                hideNavigationBar(activity);
            }, 120);
            window.getDecorView().postDelayed(() -> {
                applyDialogStatusBarAppearance(window, useDarkStatusBarContent);
                applyDialogStatusBarAppearance(activity.getWindow(), useDarkStatusBarContent);
                hideNavigationBar(window);
                hideNavigationBar(activity);
            }, 240);
        }
    }

    /**
     * Walks the ContextWrapper chain, for example a ContextThemeWrapper around an activity, until
     * it finds an Activity. It returns null for a null context, for a non-wrapper non-activity, or
     * when a wrapper returns itself as its base, which ends the loop instead of spinning.
     */
    public static Activity resolveActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext == context) break;
            context = baseContext;
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /**
     * Returns true for dark status-bar content, and defaults to true when the activity or its
     * window is null. On API 30+ with a controller, the controller's appearance decides and the
     * legacy flag is ignored.
     */
    private static boolean hasLightStatusBar(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return true;
        }

        Window window = activity.getWindow();
        int systemUiVisibility = window.getDecorView().getSystemUiVisibility();
        boolean legacyLightStatusBar = (systemUiVisibility & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && window.getInsetsController() != null) {
            int appearance = window.getInsetsController().getSystemBarsAppearance();
            return (appearance & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0;
        }

        return legacyLightStatusBar;
    }

    /**
     * Sets or clears only the light-status-bar bit and keeps every other visibility flag, then
     * mirrors it on the controller with a mask limited to that bit.
     */
    private static void applyDialogStatusBarAppearance(Window window, boolean useDarkStatusBarContent) {
        if (window == null) {
            return;
        }

        int systemUiVisibility = window.getDecorView().getSystemUiVisibility();
        if (useDarkStatusBarContent) {
            systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            systemUiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(systemUiVisibility);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && window.getInsetsController() != null) {
            window.getInsetsController().setSystemBarsAppearance(
                    useDarkStatusBarContent ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            );
        }
    }

}
