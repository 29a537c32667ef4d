/*
 * Builds the account popups: a management dialog with cancel, log out and delete buttons, and one
 * confirmation layout styled for either logout or account deletion. Each public method inflates a
 * layout and wraps it in an AlertDialog through createDialog. It then wires the buttons so that
 * confirming first dismisses the dialog and then runs the caller's Runnable. Finally it hands the
 * dialog to showDialog, which clears the window background, shows the dialog through
 * ImmersiveUtil, and then sizes and dims it. Cancel only dismisses.
 */
package com.raldetra.print.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldetra.print.R;

/**
 * 账号操作弹窗工具类。
 */
public final class AccountDialogHelper {

    private AccountDialogHelper() {
    }

    /**
     * 展示账号管理弹窗，提供退出登录和注销账号入口。
     */
    public static void showAccountManagement(
            Context context,
            Runnable onLogout,
            Runnable onDelete) {
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_account_management, null);
        AlertDialog dialog = createDialog(context, content);

        // The Runnables must be non-null; each runs only after its button has dismissed this
        // dialog.
        content.findViewById(R.id.button_account_cancel).setOnClickListener(v -> dialog.dismiss());
        content.findViewById(R.id.button_account_logout).setOnClickListener(v -> {
            dialog.dismiss();
            // Dismissing first means the callback runs with this dialog already gone, so it can
            // open a follow-up confirmation.
            onLogout.run();
        });
        content.findViewById(R.id.button_account_delete).setOnClickListener(v -> {
            dialog.dismiss();
            onDelete.run();
        });

        showDialog(context, dialog);
    }

    /**
     * 展示退出登录确认弹窗。
     */
    public static void showLogoutConfirmation(Context context, Runnable onConfirm) {
        showConfirmation(context, false, onConfirm);
    }

    /**
     * 展示注销账号确认弹窗。
     */
    public static void showDeleteConfirmation(Context context, Runnable onConfirm) {
        showConfirmation(context, true, onConfirm);
    }

    /**
     * 展示确认弹窗，dangerous 为 true 时使用注销账号样式。
     */
    private static void showConfirmation(Context context, boolean dangerous, Runnable onConfirm) {
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_account_confirmation, null);
        AlertDialog dialog = createDialog(context, content);

        ImageView icon = content.findViewById(R.id.image_account_confirmation);
        TextView title = content.findViewById(R.id.text_account_confirmation_title);
        TextView message = content.findViewById(R.id.text_account_confirmation_message);
        TextView confirm = content.findViewById(R.id.button_account_confirm);

        // The dangerous flag switches every visual element together: icon and its background,
        // title, message, warning visibility, and button text, background and text colour.
        icon.setImageResource(dangerous ? R.drawable.ic_account_delete : R.drawable.ic_account_logout);
        icon.setBackgroundResource(dangerous
                ? R.drawable.bg_account_icon_danger
                : R.drawable.bg_account_icon);
        title.setText(dangerous ? "注销账号" : "退出登录");
        message.setText(dangerous
                ? "确定要注销当前账号吗？"
                : "确定要退出当前账号吗？\n退出后可重新登录使用账号服务。");
        // The warning view is GONE for logout, so it takes no space in that layout.
        content.findViewById(R.id.account_delete_warning)
                .setVisibility(dangerous ? View.VISIBLE : View.GONE);
        confirm.setText(dangerous ? "确认注销" : "退出登录");
        confirm.setBackgroundResource(dangerous
                ? R.drawable.bg_account_danger_button
                : R.drawable.bg_account_primary_button);
        confirm.setTextColor(Color.parseColor(dangerous ? "#FFFFFF" : "#073C3A"));

        content.findViewById(R.id.button_account_cancel).setOnClickListener(v -> dialog.dismiss());
        confirm.setOnClickListener(v -> {
            dialog.dismiss();
            onConfirm.run();
        });

        showDialog(context, dialog);
    }

    /**
     * 创建弹窗并应用统一的视图内容。
     */
    private static AlertDialog createDialog(Context context, View content) {
        return new AlertDialog.Builder(context)
                .setView(content)
                .create();
    }

    /**
     * 以沉浸式展示弹窗，并限制宽度、设置背景遮罩。
     */
    private static void showDialog(Context context, AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the inflated layout's own background
            // visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ImmersiveUtil.showImmersive(dialog);
        // Without a window there is nothing to size or dim, so the method stops after showing the
        // dialog.
        if (window == null) {
            return;
        }
        float density = context.getResources().getDisplayMetrics().density;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // The width is the smaller of 360dp and the screen width minus 48dp. Example: density 3 on
        // a 1080 px screen gives min(1080, 936) = 936 px; density 2 gives min(720, 984) = 720 px.
        int maxWidth = Math.min(Math.round(360 * density), screenWidth - Math.round(48 * density));
        window.setLayout(maxWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.56f);
    }
}
