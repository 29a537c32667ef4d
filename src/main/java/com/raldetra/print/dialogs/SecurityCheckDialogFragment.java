/*
 * Shows a security check report in a dialog that cannot be cancelled and reports the outcome to an
 * OnSecurityCheckListener. newInstance packs the result into fragment arguments, and onViewCreated
 * rebuilds it from them and wires the two buttons. Confirm dismisses the dialog and calls the pass
 * or fail callback. Retry dismisses it, runs the check again and shows a new instance with the
 * same listener. Most lifecycle hooks and touches also re-hide the navigation bar through
 * ImmersiveUtil, for both the activity and the dialog window, and onDismiss repeats this after
 * short delays.
 */
package com.raldetra.print.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.raldetra.print.R;
import com.raldetra.print.security.SecurityCheckUtil;
import com.raldetra.print.security.SecurityCheckUtil.SecurityCheckResult;
import com.raldetra.print.util.ImmersiveUtil;

@SuppressWarnings("deprecation")
public class SecurityCheckDialogFragment extends DialogFragment {

    /**
     * Rebuilt from the arguments in onViewCreated; the confirm button reads it to choose which
     * callback to call.
     */
    private SecurityCheckResult checkResult;
    /**
     * Set by setListener or by onAttach. It is not stored in the arguments, so a recreated
     * fragment gets a listener only when its host context implements the interface.
     */
    private OnSecurityCheckListener listener;

    public interface OnSecurityCheckListener {
        void onSecurityCheckPassed();
        void onSecurityCheckFailed(String failedReason);
    }

    /**
     * result must not be null. Its three fields go into the Bundle so that they survive the
     * fragment being recreated.
     */
    public static SecurityCheckDialogFragment newInstance(SecurityCheckResult result) {
        SecurityCheckDialogFragment fragment = new SecurityCheckDialogFragment();
        Bundle args = new Bundle();
        args.putString("detail_report", result.detailReport);
        args.putBoolean("is_secure", result.isSecure);
        args.putString("failed_reason", result.failedReason);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnSecurityCheckListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // onAttach runs when the dialog is shown, which is after setListener, so a host that
        // implements the interface replaces any listener set earlier.
        if (context instanceof OnSecurityCheckListener) {
            listener = (OnSecurityCheckListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_security_check, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        // Without arguments no button is wired, so the dialog has no way to close itself. A
        // missing is_secure flag reads as false, so confirm then reports a failure.
        if (args != null) {
            String detailReport = args.getString("detail_report", "");
            boolean isSecure = args.getBoolean("is_secure", false);
            String failedReason = args.getString("failed_reason", "");

            checkResult = new SecurityCheckResult(isSecure, failedReason, detailReport);

            TextView tvReport = view.findViewById(R.id.tv_security_report);
            Button btnRetry = view.findViewById(R.id.btn_retry_check);
            Button btnConfirm = view.findViewById(R.id.btn_confirm);

            tvReport.setText(detailReport);

            // Returning false leaves the event unconsumed, so the click listeners below still fire
            // after the bar is hidden.
            View.OnTouchListener touchListener = (v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN
                    || event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    hideNavigationBar();
                }
                return false;
            };

            btnRetry.setOnTouchListener(touchListener);
            btnConfirm.setOnTouchListener(touchListener);

            btnRetry.setOnClickListener(v -> {
                // Guards against a double tap starting two checks. The flag is never cleared, but
                // this instance is dismissed on the first tap anyway.
                if (isRetryClicking) {
                    return;
                }
                isRetryClicking = true;
                hideNavigationBar();
                dismiss();
                if (getActivity() != null && listener != null) {
                    ImmersiveUtil.hideNavigationBar(getActivity());
                    // The check returns its result directly, so the new dialog shows the fresh
                    // report straight away under the same "security_check" tag.
                    SecurityCheckResult newResult = SecurityCheckUtil.performSecurityCheck(getActivity());
                    SecurityCheckDialogFragment newDialog = SecurityCheckDialogFragment.newInstance(newResult);
                    newDialog.setListener(listener);
                    newDialog.show(getFragmentManager(), "security_check");
                    // Hides the bar once more 80 ms later, after the new dialog's window has
                    // appeared.
                    getActivity().getWindow().getDecorView().postDelayed(() -> ImmersiveUtil.hideNavigationBar(getActivity()), 80);
                }
            });

            btnConfirm.setOnClickListener(v -> {
                hideNavigationBar();
                // The dialog is dismissed before the callback runs. With no listener the outcome
                // is simply dropped.
                dismiss();
                if (listener != null) {
                    if (checkResult.isSecure) {
                        listener.onSecurityCheckPassed();
                    } else {
                        listener.onSecurityCheckFailed(checkResult.failedReason);
                    }
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Back and outside touches are ignored, so only the two buttons close the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        ImmersiveUtil.prepareDialogForImmersive(dialog);
        // Window animations are disabled and the size is set before the first show; onStart
        // applies both again.
        configureWindowBeforeShow(dialog);
        dialog.setOnShowListener(dialogInterface -> ImmersiveUtil.applyDialogImmersive(dialog));
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            configureWindowBeforeShow(dialog);
            ImmersiveUtil.applyDialogImmersive(dialog);
            // Whenever the system UI visibility changes, such as when the bar is revealed, the bar
            // is hidden again on the dialog window.
            dialog.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility ->
                    ImmersiveUtil.hideNavigationBar(dialog.getWindow()));
        }
        if (getActivity() != null) {
            ImmersiveUtil.hideNavigationBar(getActivity());
        }
    }

    private void configureWindowBeforeShow(Dialog dialog) {
        if (dialog != null && dialog.getWindow() != null) {
            // 0 turns off the window animations. The dialog spans the full width but is only as
            // tall as its content.
            dialog.getWindow().setWindowAnimations(0);
            dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        hideNavigationBar();
    }

    private boolean isRetryClicking = false;

    /**
     * The dialog has its own window, separate from the activity's, so immersive mode is applied to
     * both.
     */
    private void hideNavigationBar() {
        if (getActivity() != null) {
            ImmersiveUtil.hideNavigationBar(getActivity());
        }
        if (getDialog() != null && getDialog().getWindow() != null) {
            ImmersiveUtil.applyDialogImmersive(getDialog());
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() != null) {
            ImmersiveUtil.hideNavigationBar(getActivity());
            // Repeats the hide at 80 ms and 240 ms, after the dismissal has finished.
            getActivity().getWindow().getDecorView().postDelayed(() -> ImmersiveUtil.hideNavigationBar(getActivity()), 80);
            getActivity().getWindow().getDecorView().postDelayed(() -> ImmersiveUtil.hideNavigationBar(getActivity()), 240);
        }
    }
}
