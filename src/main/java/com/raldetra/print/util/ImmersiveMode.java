/*
 * Puts a window into an immersive layout: transparent system bars, content drawn behind them and
 * into short-edge cutouts, and a navigation bar hidden until swiped in. On API 30+ this goes
 * through the window's insets controller; below that it uses legacy visibility flags. showDialog
 * applies the same state to a dialog and its owning activity before and after dialog.show(),
 * always with light status-bar icons.
 */
package com.raldetra.print.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public final class ImmersiveMode {
    private ImmersiveMode() {
    }

    /**
     * Activity shortcut that uses light status-bar icons; a null activity is ignored.
     */
    public static void apply(AppCompatActivity activity) {
        if (activity == null) {
            return;
        }
        apply(activity.getWindow(), false);
    }

    public static void apply(Window window, boolean useDarkIcons) {
        if (window == null) {
            return;
        }

        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // Cutout mode needs API 28; short-edge mode lets the window draw into display cutouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            View decorView = window.getDecorView();
            WindowInsetsController controller = decorView.getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.setSystemBarsAppearance(
                        useDarkIcons ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            } else if (!decorView.isAttachedToWindow()) {
                // With no controller yet on a detached decor view, the call is retried once the
                // posted runnable runs after attachment. An attached view without a controller
                // gets no controller settings.
                decorView.post(() -> apply(window, useDarkIcons));
            }
        } else {
            // Before API 30 the legacy flags give the same hidden navigation bar and sticky swipe
            // behaviour.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            if (useDarkIcons) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            window.getDecorView().setSystemUiVisibility(flags);
        }
    }

    public static void showDialog(Dialog dialog, AppCompatActivity activity) {
        showDialog(dialog, activity, null);
    }

    /**
     * The show listener replaces any listener set earlier on the dialog. It reapplies both windows
     * and then calls the given listener.
     */
    public static void showDialog(Dialog dialog, AppCompatActivity activity,
                                  DialogInterface.OnShowListener onShowListener) {
        if (dialog == null) {
            return;
        }

        final Window ownerWindow = activity == null ? null : activity.getWindow();
        dialog.setOnShowListener(showingDialog -> {
            apply(dialog.getWindow(), false);
            if (ownerWindow != null) {
                apply(ownerWindow, false);
            }
            if (onShowListener != null) {
                onShowListener.onShow(showingDialog);
            }
        });

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // The dialog window is added non-focusable. The flag is cleared only after the owner's
            // visibility flags are copied onto the dialog, so it gains focus already carrying
            // them.
            dialogWindow.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        dialog.show();

        dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            if (ownerWindow != null) {
                dialogWindow.getDecorView().setSystemUiVisibility(
                        ownerWindow.getDecorView().getSystemUiVisibility());
            }
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            apply(dialogWindow, false);
        }
        if (ownerWindow != null) {
            // The owner window is reapplied last, after the dialog has been added above it.
            apply(ownerWindow, false);
        }
    }
}
