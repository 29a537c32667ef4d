/*
 * Shows a dialog for binding an upline invitation code and sends the code to the bind endpoint
 * through InvitationApi. The optional login variant changes the texts, shows the skip button and
 * lets back cancel the dialog. While a bind runs, the input, confirm and skip controls and
 * cancelling are all disabled. The callback restores them, then either shows an error toast or
 * saves the data and dismisses.
 */
package com.raldetra.print.util;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.raldetra.print.R;
import com.raldetra.print.UserDataManager;
import com.raldetra.print.net.ApiConstants;

import okhttp3.FormBody;

/** 邀请码绑定弹窗。 */
public final class InvitationDialog {
    private InvitationDialog() {
    }

    /** @param onDismiss 关闭后回调，可 null */
    public static AlertDialog show(AppCompatActivity activity, Runnable onDismiss) {
        return show(activity, onDismiss, false);
    }

    /** 登录流程内使用：邀请码选填，可暂不绑定。 */
    public static AlertDialog showForLogin(AppCompatActivity activity, Runnable onDismiss) {
        return show(activity, onDismiss, true);
    }

    private static AlertDialog show(AppCompatActivity activity, Runnable onDismiss, boolean optional) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_invitation, null, false);
        EditText input = view.findViewById(R.id.invitation_code_input);
        TextView confirm = view.findViewById(R.id.invitation_confirm);
        TextView skip = view.findViewById(R.id.invitation_skip);

        if (optional) {
            input.setHint("上级邀请码（选填）");
            TextView intro = view.findViewById(R.id.invitation_intro);
            intro.setText("有邀请码可填写，没有可暂不绑定");
            TextView note = view.findViewById(R.id.invitation_note);
            note.setText("邀请码选填 · 绑定后不可修改");
            skip.setVisibility(View.VISIBLE);
        }

        TextView commission = view.findViewById(R.id.login_commission_rules);
        InvitationCommission.loadInto(activity, commission);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .create();
        // A touch outside never closes the dialog; back closes it only in the optional variant.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(optional);
        // Runs on every close, whether by skip, back or after a bind. It hides the navigation bar
        // again before running the caller's callback.
        dialog.setOnDismissListener(d -> {
            ImmersiveUtil.hideNavigationBar(activity);
            if (onDismiss != null) {
                onDismiss.run();
            }
        });

        skip.setOnClickListener(v -> dialog.dismiss());
        confirm.setOnClickListener(v -> {
            String code = input.getText().toString().trim();
            // Whitespace-only input counts as empty. In the optional variant the error also points
            // to the skip choice.
            if (code.isEmpty()) {
                input.setError(optional ? "请填写邀请码，或选择暂不绑定" : "请输入邀请码");
                return;
            }
            confirm.setEnabled(false);
            confirm.setText("绑定中…");
            confirm.setAlpha(0.65f);
            input.setEnabled(false);
            // Blocks back during the request, so the dialog cannot close while a result is
            // pending.
            dialog.setCancelable(false);
            skip.setEnabled(false);

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
            ImmersiveUtil.applyDialogImmersive(dialog);

            InvitationApi.request(activity, ApiConstants.INVITATION_BIND,
                    new FormBody.Builder().add("invite_code", code), (data, message) -> {
                // The callback can arrive after the activity finished or the dialog closed; the
                // views are then left alone.
                if (activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing()) {
                    return;
                }
                confirm.setEnabled(true);
                confirm.setText("确认绑定");
                confirm.setAlpha(1f);
                input.setEnabled(true);
                // Restores cancelling to the variant's own setting, not simply to true.
                dialog.setCancelable(optional);
                skip.setEnabled(true);
                ImmersiveUtil.applyDialogImmersive(dialog);
                if (data == null) {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    return;
                }
                // Saved only on success. bind is not a daily URL, so each tap sends a request.
                new UserDataManager(activity).saveInvitationData(data);
                Toast.makeText(activity, "上级邀请码绑定成功", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            });
        });

        // Done only hides the keyboard and reapplies immersive mode. It does not submit, and
        // returning true consumes the action.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) {
                return false;
            }
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
            ImmersiveUtil.applyDialogImmersive(dialog);
            return true;
        });

        ImmersiveUtil.showImmersive(dialog);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // The width is 88% of the screen width, truncated, so 1080 px gives 950.
            dialog.getWindow().setLayout(
                    (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.88f),
                    WindowManager.LayoutParams.WRAP_CONTENT);
            // Keeps the keyboard closed when the dialog opens and resizes the window when the
            // keyboard appears.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return dialog;
    }
}
