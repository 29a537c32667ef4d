/*
 * Shows a full-screen loading overlay that cannot be cancelled: a translucent black scrim that
 * takes all touches, with an indeterminate spinner in the centre. The window itself is transparent
 * and undimmed, so only the scrim darkens the screen. show and dismiss re-apply immersive mode
 * through ImmersiveUtil and keep only the app tab bar, and dismiss repeats that once more after a
 * delay.
 */
package com.raldetra.print.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.raldetra.print.R;
import com.raldetra.print.util.ImmersiveUtil;

public final class LoadingDialog extends Dialog {
    public LoadingDialog(@NonNull Context context) {
        super(context, R.style.Theme_App_Loading);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        var root = new FrameLayout(getContext());
        // Alpha 102 of 255 is about 40% black.
        root.setBackgroundColor(Color.argb(102, 0, 0, 0));
        // A clickable root consumes touches, so the content underneath cannot be reached while
        // loading.
        root.setClickable(true);
        root.setFocusable(true);

        // Converts dp to px with rounding. At density 2.75, 72 dp gives 198 + 0.5, which truncates
        // to 198. The 72 dp box holds a 52 dp indicator.
        int spinnerSize = (int) (72 * getContext().getResources().getDisplayMetrics().density + 0.5f);
        int indicatorSize = (int) (52 * getContext().getResources().getDisplayMetrics().density + 0.5f);
        int thickness = (int) (3 * getContext().getResources().getDisplayMetrics().density + 0.5f);
        var spinner = new CircularProgressIndicator(getContext());
        spinner.setIndeterminate(true);
        spinner.setIndicatorSize(indicatorSize);
        spinner.setTrackThickness(thickness);
        spinner.setIndicatorColor(ContextCompat.getColor(getContext(), R.color.storage_orange));
        root.addView(spinner, new FrameLayout.LayoutParams(spinnerSize, spinnerSize, Gravity.CENTER));

        setContentView(root);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        if (window != null) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Zero turns off the window's show and hide animations.
            window.setWindowAnimations(0);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.FILL;
            // The scrim does the darkening, so the window dim is set to zero and its flag cleared.
            params.dimAmount = 0f;
            window.setAttributes(params);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    @Override
    public void show() {
        // A second show is a no-op, so the immersive setup is not repeated.
        if (isShowing()) {
            return;
        }
        ImmersiveUtil.prepareDialogForImmersive(this);
        super.show();
        Window window = getWindow();
        if (window != null) {
            // The full-screen size is set again once the window has been shown.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
        ImmersiveUtil.applyDialogImmersive(this, true);
        Activity activity = ImmersiveUtil.resolveActivity(getContext());
        if (activity != null) {
            ImmersiveUtil.keepOnlyAppTabBar(activity, true, false);
        }
    }

    @Override
    public void dismiss() {
        // Runs even when the dialog is not showing, as does the tab bar handling below.
        ImmersiveUtil.applyDialogImmersive(this, true);
        if (isShowing()) {
            super.dismiss();
        }
        Activity activity = ImmersiveUtil.resolveActivity(getContext());
        if (activity != null) {
            ImmersiveUtil.keepOnlyAppTabBar(activity, true, false);
            // Repeats the tab bar call once more, 120 ms later.
            activity.getWindow().getDecorView().postDelayed(
                    () -> ImmersiveUtil.keepOnlyAppTabBar(activity, true, false),
                    120L
            );
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus reapplies immersive mode to the dialog window.
        if (hasFocus) {
            ImmersiveUtil.applyDialogImmersive(this, true);
        }
    }
}
