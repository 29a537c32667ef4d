/*
 * Modal daily check-in popup. On creation it reads the current streak from CheckinDataManager and
 * shows the reward for that streak, along with the day number this check-in would reach. The
 * confirm button performs the check-in, runs the caller's callback only on success, and then
 * closes the dialog. show and each regain of window focus apply immersive styling through
 * ImmersiveUtil.
 */
package com.raldetra.print.ui.welfare;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.raldetra.print.R;
import com.raldetra.print.util.ImmersiveUtil;

/**
 * 每日签到弹窗
 */
public final class CheckinDialog extends Dialog {

    /**
     * May be null; it runs only when checkIn reports a new check-in.
     */
    private final Runnable onCheckinSuccess;
    private CheckinDataManager checkinDataManager;

    public CheckinDialog(Context context, Runnable onCheckinSuccess) {
        super(context, R.style.Theme_App_Dialog);
        this.onCheckinSuccess = onCheckinSuccess;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_checkin);
        // Neither outside taps nor back close the dialog, so the confirm button is the only way
        // out.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            params.dimAmount = 0.5f;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        checkinDataManager = CheckinDataManager.getInstance(getContext());
        int continuousDays = checkinDataManager.getContinuousCheckinDays();
        int rewardAmount = checkinDataManager.calculateRewardAmount(continuousDays);

        TextView tvRewardAmount = findViewById(R.id.tv_reward_amount);
        TextView tvContinuousDays = findViewById(R.id.tv_continuous_days);
        tvRewardAmount.setText("+" + rewardAmount);
        // Shows the stored streak plus one; for example, a stored 4 displays day 5.
        tvContinuousDays.setText("连续签到" + (continuousDays + 1) + "天");

        View btnConfirm = findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(v -> {
            // checkIn returns false when today is already recorded; in that case the dialog still
            // closes but the callback is skipped.
            if (checkinDataManager.checkIn()) {
                if (onCheckinSuccess != null) {
                    onCheckinSuccess.run();
                }
            }
            dismiss();
        });
    }

    @Override
    public void show() {
        // Keeps a second show call from repeating the immersive setup while the dialog is already
        // visible.
        if (isShowing()) {
            return;
        }
        // Prepared before super.show and applied after it; onWindowFocusChanged applies it again
        // whenever focus returns.
        ImmersiveUtil.prepareDialogForImmersive(this);
        super.show();
        ImmersiveUtil.applyDialogImmersive(this, true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            ImmersiveUtil.applyDialogImmersive(this, true);
        }
    }
}
