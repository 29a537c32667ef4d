/*
 * Builds and runs the login dialogs for a fragment: a choice dialog offering a third-party app
 * login or an account-form login, and the form dialog it switches to. The form path validates its
 * input, disables resubmission, shows a spinner and posts a login request. On success it stores
 * the user data and notifies the listener; on failure it restores the controls and shows a toast.
 * An error with no message is retried once. Network callbacks arrive off the main thread, and
 * every UI change after a response goes through runOnUi. That method dismisses the spinner and
 * drops the work if the fragment has been detached.
 */
package com.raldetra.print.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldetra.print.MainActivity;
import com.raldetra.print.R;
import com.raldetra.print.SmokeApplication;
import com.raldetra.print.UserDataManager;
import com.raldetra.print.net.ApiConstants;
import com.raldetra.print.net.SecureOkHttpClient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public final class LoginDialogHelper {

    /**
     * For a form login the callback order is onLoginStarted, then onLoginFinished, then
     * onLoginSuccess when it worked; onDismiss fires whenever a dialog closes, including after a
     * successful login.
     */
    public interface LoginListener {
        void onLoginStarted();
        void onLoginSuccess();
        default void onLoginFinished() {}
        void onDismiss();
        default void onDialogShown() {}
    }

    /**
     * Prefilled into the invite field and used whenever that field is left blank.
     */
    private static final String DEFAULT_INVITE_CODE = "70367";

    private LoginDialogHelper() {}

    /**
     * Returns null if the fragment is not attached; otherwise returns the dialog, which may not
     * actually be shown if the fragment is not resumed, its state is saved, or the user is already
     * logged in.
     */
    public static AlertDialog showLoginChoice(final Fragment fragment, final LoginListener listener) {
        if (!fragment.isAdded()) return null;
        final Context context = fragment.requireContext();
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_login_gift, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(content)
                .setCancelable(true)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        // A one-element array so the click lambdas can change it; it marks a dismiss caused by
        // switching to the form dialog, whose own dismiss will report onDismiss instead.
        final boolean[] switchingDialog = {false};
        dialog.setOnDismissListener((dialogInterface) -> {
            if (!switchingDialog[0] && listener != null) listener.onDismiss();
        });

        content.findViewById(R.id.btn_login_gift_close).setOnClickListener((view) -> dialog.dismiss());
        content.findViewById(R.id.btn_wechat_login).setOnClickListener((view) -> {
            // A null result means the external login was launched; the dialog then closes and the
            // outcome is handled elsewhere, while a non-null result is an error message shown as a
            // toast.
            String error = WeChatLoginManager.startLogin(context);
            if (error == null) {
                if (listener != null) listener.onLoginStarted();
                dialog.dismiss();
            } else {
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
        });
        // The flag must be set before dismiss, because the dismiss listener checks it right away
        // and would otherwise report onDismiss for a dialog that is only being replaced.
        content.findViewById(R.id.btn_alipay_login).setOnClickListener((view) -> {
            switchingDialog[0] = true;
            dialog.dismiss();
            showAlipayLogin(fragment, listener);
        });
        TextView commission = content.findViewById(R.id.login_commission_rules);
        InvitationCommission.loadInto(context, commission);
        // Showing is guarded so that no dialog appears over a paused fragment or after its state
        // has been saved, where the window could leak or throw.
        Runnable showDialog = () -> {
            if (!fragment.isAdded() || !fragment.isResumed() || fragment.getParentFragmentManager().isStateSaved()) return;
            if (new UserDataManager(fragment.requireContext()).isLoggedIn()) return;
            if (listener != null) listener.onDialogShown();
            ImmersiveUtil.showImmersive(dialog);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                WindowManager.LayoutParams params = window.getAttributes();
                // Width is 88% of the screen, so a 1080-pixel-wide display gives 950 pixels, since
                // 950.4 is truncated by the int cast.
                params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.88f);
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.dimAmount = 0.55f;
                window.setAttributes(params);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        };
        showDialog.run();
        return dialog;
    }

    /**
     * Shows the account form that replaces the choice dialog; its dismiss always reports
     * onDismiss, since nothing switches away from it.
     */
    private static void showAlipayLogin(final Fragment fragment, final LoginListener listener) {
        if (!fragment.isAdded()) return;
        final Context context = fragment.requireContext();
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_alipay_login, null, false);
        TextView commission = content.findViewById(R.id.login_commission_rules);
        InvitationCommission.loadInto(context, commission);
        final EditText account = content.findViewById(R.id.input_alipay_account);
        final EditText name = content.findViewById(R.id.input_alipay_name);
        final EditText invite = content.findViewById(R.id.input_invite_code);
        invite.setText(DEFAULT_INVITE_CODE);
        final TextView submit = content.findViewById(R.id.button_alipay_submit);
        final String[] bindInvite = {""};
        AlertDialog dialog = new AlertDialog.Builder(context).setView(content).create();
        dialog.setOnDismissListener((dialogInterface) -> {
            if (listener != null) listener.onDismiss();
        });
        dialog.setCanceledOnTouchOutside(false);

        content.findViewById(R.id.button_alipay_cancel).setOnClickListener((view) -> dialog.dismiss());
        submit.setOnClickListener((view) -> {
            if (!submit.isEnabled()) return;
            String accountValue = account.getText().toString().trim();
            String nameValue = name.getText().toString().trim();
            String inviteValue = invite.getText().toString().trim();
            // A blank invite field falls back to the default code, so the value sent is never
            // empty.
            String inviteCode = inviteValue.isEmpty() ? DEFAULT_INVITE_CODE : inviteValue;
            boolean hasInviteCode = !inviteCode.isEmpty();
            if (accountValue.isEmpty()) {
                Toast.makeText(context, "请输入支付宝账号", Toast.LENGTH_SHORT).show();
                return;
            }
            // Locks resubmission and back-button cancel while the request is in flight; every
            // failure path turns both back on.
            submit.setEnabled(false);
            dialog.setCancelable(false);
            submitAlipayLogin(fragment, dialog, submit, accountValue, nameValue, inviteCode, listener, 0, hasInviteCode, bindInvite[0]);
        });
        if (listener != null) listener.onDialogShown();
        ImmersiveUtil.showImmersive(dialog);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        account.requestFocus();
    }

    /**
     * Does nothing once the dialog has closed; with a non-empty account it stores the invite code
     * in the shared slot and locks the account field to that value.
     */
    private static void applyInviteResult(AlertDialog dialog,
                                          TextView submit,
                                          String[] bindInvite,
                                          EditText account,
                                          String accountValue,
                                          String inviteCode) {
        if (!dialog.isShowing()) return;
        submit.setEnabled(true);
        if (!accountValue.isEmpty()) {
            bindInvite[0] = inviteCode;
            account.setText(accountValue);
            account.setEnabled(false);
        } else {
            account.setHint("上级邀请码（默认70367，可修改）");
        }
    }

    /**
     * Creates and shows the blocking spinner, then fires onLoginStarted before sending; the
     * spinner is passed along so that runOnUi can close it on any outcome.
     */
    private static void submitAlipayLogin(Fragment fragment,
                                          AlertDialog dialog,
                                          TextView submit,
                                          String accountValue,
                                          String nameValue,
                                          String inviteCode,
                                          LoginListener listener,
                                          int retryCount,
                                          boolean hasInviteCode,
                                          String bindInviteToken) {
        if (!fragment.isAdded()) return;
        Context context = fragment.requireContext();
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("支付宝登录中...");
        ImmersiveUtil.showImmersive(progressDialog);
        if (listener != null) listener.onLoginStarted();
        requestAlipayLogin(fragment, dialog, submit, progressDialog, accountValue, nameValue, inviteCode, listener, retryCount, hasInviteCode, bindInviteToken);
    }

    /**
     * Builds the login form and posts it; retryCount is 0 on the first attempt and 1 on the retry,
     * which bounds the retries to one.
     */
    private static void requestAlipayLogin(Fragment fragment,
                                           AlertDialog dialog,
                                           TextView submit,
                                           ProgressDialog progressDialog,
                                           String accountValue,
                                           String nameValue,
                                           String inviteCode,
                                           LoginListener listener,
                                           int retryCount,
                                           boolean hasInviteCode,
                                           String bindInviteToken) {
        if (!fragment.isAdded()) return;
        Context context = fragment.requireContext();
        FormBody.Builder bodyBuilder = new FormBody.Builder()
                .add("openid", "alipay_default_openid")
                .add("alipay_account", accountValue)
                .add("invite_code", inviteCode)
                .add("bind_invite_on_login", hasInviteCode ? "1" : "0")
                .add("oaid", SmokeApplication.getOaidOrAndroidId(context))
                .add("package_name", "com.raldetra.print")
                .add("mac_address", "")
                .add("latitude", "")
                .add("longitude", "");
        // The real name is optional and is left out of the form entirely when blank, rather than
        // sent as an empty field.
        if (!nameValue.isEmpty()) bodyBuilder.add("real_name", nameValue);
        FormBody body = bodyBuilder.build();
        Request request = new Request.Builder()
                .url(ApiConstants.ALIPAY_LOGIN_REGISTER)
                .post(body)
                .build();
        // A new client is created for each request; both callbacks run on a background thread,
        // which is why every UI change is wrapped in runOnUi.
        SecureOkHttpClient.create().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUi(fragment, progressDialog, listener, () -> {
                    submit.setEnabled(true);
                    dialog.setCancelable(true);
                    Toast.makeText(context, "支付宝登录失败，请重试", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseText;
                // The body is read fully and the response closed before parsing, so a retry below
                // does not hold the earlier connection open.
                try (Response httpResponse = response) {
                    responseText = httpResponse.body() != null ? httpResponse.body().string() : "";
                }
                try {
                    JsonObject result = JsonParser.parseString(responseText).getAsJsonObject();
                    // A missing "code" counts as 0, that is failure; a body that is not a JSON
                    // object throws and ends in the generic failure toast from the catch below.
                    int code = result.has("code") ? result.get("code").getAsInt() : 0;
                    if (code == 1) {
                        // User data is saved on this background thread before the UI callbacks
                        // run, so listeners that read the login state in onLoginSuccess already
                        // see it.
                        new UserDataManager(context).saveAlipayLoginData(result, accountValue, nameValue);
                        SigmobSdkInitUtil.updateCustomMap(context);
                        runOnUi(fragment, progressDialog, listener, () -> {
                            dialog.dismiss();
                            Toast.makeText(context, "支付宝登录成功", Toast.LENGTH_SHORT).show();
                            WelfareWelcomeDialog.markLogin(context);
                            if (listener != null) listener.onLoginSuccess();
                            if (fragment.getActivity() instanceof MainActivity) {
                                ((MainActivity) fragment.getActivity()).showLoginWelfareGuide();
                            }
                        });
                        return;
                    }
                    String msg = safeMessage(result);
                    // A failure without a message is retried once.
                    if (retryCount == 0 && msg.isEmpty()) {
                        // The retry reuses the same spinner and controls, so the user sees one
                        // continuous loading state; a second empty-message failure falls through
                        // to the toast.
                        requestAlipayLogin(fragment, dialog, submit, progressDialog, accountValue, nameValue, inviteCode, listener, 1, hasInviteCode, bindInviteToken);
                        return;
                    }
                    runOnUi(fragment, progressDialog, listener, () -> {
                        submit.setEnabled(true);
                        dialog.setCancelable(true);
                        Toast.makeText(context, msg.isEmpty() ? "支付宝登录失败，请重试" : msg, Toast.LENGTH_SHORT).show();
                    });
                } catch (Exception e) {
                    runOnUi(fragment, progressDialog, listener, () -> {
                        submit.setEnabled(true);
                        dialog.setCancelable(true);
                        Toast.makeText(context, "支付宝登录失败，请重试", Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    /**
     * Returns "" for a null object, a missing or JSON-null "msg", or a value that cannot be read
     * as a string; otherwise returns it trimmed.
     */
    private static String safeMessage(JsonObject result) {
        if (result == null || !result.has("msg") || result.get("msg").isJsonNull()) return "";
        try {
            return result.get("msg").getAsString().trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Does nothing if the fragment has no activity, and nothing then runs, not even
     * onLoginFinished.
     */
    private static void runOnUi(Fragment fragment, ProgressDialog progressDialog, LoginListener listener, Runnable action) {
        if (fragment.getActivity() == null) return;
        fragment.requireActivity().runOnUiThread(() -> {
            try {
                // The spinner is closed before the attachment check so that it does not stay up
                // over a fragment that detached mid-request.
                if (progressDialog.isShowing()) progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            if (!fragment.isAdded()) return;
            // onLoginFinished always runs before the action, so it comes before onLoginSuccess or
            // any failure toast.
            if (listener != null) listener.onLoginFinished();
            action.run();
        });
    }
}
