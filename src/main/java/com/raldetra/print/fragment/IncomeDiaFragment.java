/*
 * Shows an income string as the title of a dialog that cannot be cancelled, has a transparent
 * background and no dim, and is sized to 90% of the screen width clamped between 320 dp and 520
 * dp. Only the close icon ends it. It runs the optional dismiss runnable first, then dismisses
 * with state loss allowed. keepImmersiveNow removes the dim and reapplies immersive mode to the
 * dialog, then calls keepActivityImmersive. keepActivityImmersive calls
 * ImmersiveUtil.keepOnlyAppTabBar right away and again at 80, 180 and 320 ms. Many hooks call
 * these helpers, so one close tap schedules many calls that overlap.
 */
package com.raldetra.print.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.raldetra.print.R;
import com.raldetra.print.util.ImmersiveUtil;

public class IncomeDiaFragment extends DialogFragment {

    private static final String ARG_INCOME = "income";
    /**
     * Run only from the close icon, not on other dismissals. It is not kept when the fragment is
     * recreated.
     */
    private Runnable onDismissListener;

    public static IncomeDiaFragment newInstance(String income) {
        IncomeDiaFragment fragment = new IncomeDiaFragment();
        Bundle args = new Bundle();
        args.putString(ARG_INCOME, income);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnDismissListener(Runnable listener) {
        this.onDismissListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_App_Dialog);
        // With the fragment itself non-cancellable, the back key does not dismiss the dialog.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        ImmersiveUtil.prepareDialogForImmersive(dialog);
        configureWindowBeforeShow(dialog.getWindow());
        // Showing the dialog can bring the dim back, so removeWindowDim runs again once the window
        // is visible.
        dialog.setOnShowListener((DialogInterface d) -> {
            removeWindowDim(dialog.getWindow());
            ImmersiveUtil.applyDialogImmersive(dialog);
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_income_tips, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvTitle = view.findViewById(R.id.tv_dialog_title);
        ImageView ivClose = view.findViewById(R.id.iv_dialog_close);

        // With no arguments the title is empty.
        String income = getArguments() != null ? getArguments().getString(ARG_INCOME, "") : "";
        tvTitle.setText(income);

        ivClose.setOnClickListener(v -> {
            // The runnable runs while the dialog is still attached, with immersive mode applied
            // before and after it, and only then is the dialog dismissed.
            keepImmersiveNow();
            if (onDismissListener != null) {
                onDismissListener.run();
            }
            keepImmersiveNow();
            // Allowing state loss lets the close work even after the activity has saved its state.
            dismissAllowingStateLoss();
            // These delayed calls are posted on the clicked view and add to those that
            // keepActivityImmersive schedules itself.
            v.postDelayed(this::keepActivityImmersive, 80);
            v.postDelayed(this::keepActivityImmersive, 180);
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        configureWindowBeforeShow(window);
        ImmersiveUtil.applyDialogImmersive(dialog);
    }

    private void configureWindowBeforeShow(Window window) {
        if (window == null) {
            return;
        }
        window.setWindowAnimations(0);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        removeWindowDim(window);
        WindowManager.LayoutParams params = window.getAttributes();
        // For example, at 1080 px wide and density 3, the limits are 960 px and 1560 px and 90% is
        // 972 px, so the width is 972 px. At 2560 px and density 2, 90% is 2304 px, which is cut
        // to 1040 px.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int minWidth = dp(320);
        int maxWidth = dp(520);
        int targetWidth = (int) (screenWidth * 0.9f);
        params.width = Math.min(maxWidth, Math.max(minWidth, targetWidth));
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0f;
        window.setAttributes(params);
        // Clearing the flag and setting dimAmount to 0 together leave nothing darkened behind the
        // dialog.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    public void onResume() {
        super.onResume();
        keepImmersiveNow();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        keepActivityImmersive();
        View root = getView();
        if (root != null) {
            // Delayed repeats are posted only while the fragment still has a view to post on.
            root.postDelayed(this::keepActivityImmersive, 120);
            root.postDelayed(this::keepActivityImmersive, 240);
        }
    }

    private void keepImmersiveNow() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            removeWindowDim(dialog.getWindow());
            ImmersiveUtil.applyDialogImmersive(dialog);
        }
        keepActivityImmersive();
    }

    private void keepActivityImmersive() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ImmersiveUtil.keepOnlyAppTabBar(activity, true, false);
        View root = activity.getWindow().getDecorView();
        root.postDelayed(() -> ImmersiveUtil.keepOnlyAppTabBar(activity, true, false), 80);
        root.postDelayed(() -> ImmersiveUtil.keepOnlyAppTabBar(activity, true, false), 180);
        root.postDelayed(() -> ImmersiveUtil.keepOnlyAppTabBar(activity, true, false), 320);
    }

    private void removeWindowDim(Window window) {
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0f;
        window.setAttributes(lp);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Makes the navigation bar transparent with no scrim, so the dialog does not tint it.
        window.setNavigationBarColor(Color.TRANSPARENT);
        ImmersiveUtil.disableNavigationBarScrim(window);
    }

    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel. For example, 320 dp at density 2.625 gives
        // 840.5, which becomes 840.
        return (int) (value * density + 0.5f);
    }
}
