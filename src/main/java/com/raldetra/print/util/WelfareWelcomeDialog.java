/*
 * Shows a one-time welcome dialog after login and tells the home screen when to hold back its own
 * promotions. markLogin stores the current account key as a pending owner and opens a 60-second
 * suppression window. blocksHomePromotions reports whether a pending owner, an unexpired window or
 * a showing dialog exists. showIfPending consumes the pending owner and shows the dialog only for
 * that same account. The dialog then fetches the perk config and, if it is enabled, the daily bag
 * status, and current() discards any response that arrives after a dismissal, logout or account
 * switch. On dismissal the window is cleared and MainActivity is notified, unless the user chose
 * to open the welfare page.
 */
package com.raldetra.print.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.raldetra.print.MainActivity;
import com.raldetra.print.R;
import com.raldetra.print.UserDataManager;
import com.raldetra.print.model.ActivityPerkConfig;
import com.raldetra.print.net.ApiConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.FormBody;

public class WelfareWelcomeDialog extends DialogFragment {
    /**
     * Used as the fragment tag, so blocksHomePromotions and showIfPending can find a dialog that
     * already exists.
     */
    private static final String TAG = "login_welfare_welcome";
    private static final String PREFS = "welfare_welcome";
    /**
     * Set just before dismissing through the welfare button, so onDismiss skips the
     * onWelfareGuideClosed callback.
     */
    private boolean openingWelfare;

    /**
     * Does nothing when logged out. When called at time T, the window lasts until T plus 60 000
     * ms, and apply() writes both values asynchronously.
     */
    public static void markLogin(Context context) {
        if (new UserDataManager(context).isLoggedIn()) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("pending_owner", TodayCoinManager.getCurrentAccountKey(context))
                    .putLong("suppress_home_until", System.currentTimeMillis() + 60_000).apply();
        }
    }

    /**
     * A null activity is treated as blocking. A logged-out user clears both keys and never blocks.
     */
    public static boolean blocksHomePromotions(Activity activity) {
        if (activity == null) return true;
        if (!new UserDataManager(activity).isLoggedIn()) {
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .remove("pending_owner").remove("suppress_home_until").apply();
            return false;
        }
        var preferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Either a pending owner that has not yet been consumed or a window that has not expired
        // is enough to block.
        if (!preferences.getString("pending_owner", "").isEmpty()
                || preferences.getLong("suppress_home_until", 0) > System.currentTimeMillis()) return true;
        // Only an AppCompatActivity has a support fragment manager to look up a showing dialog.
        if (!(activity instanceof AppCompatActivity appCompatActivity)) return false;
        var existing = appCompatActivity.getSupportFragmentManager().findFragmentByTag(TAG);
        return existing instanceof DialogFragment shown && shown.getDialog() != null
                && shown.getDialog().isShowing();
    }

    /**
     * Bails out when the activity is going away, when its state is already saved (where a fragment
     * commit is not allowed), or when the dialog already exists.
     */
    public static void showIfPending(MainActivity activity) {
        if (activity.isFinishing() || activity.isDestroyed()
                || activity.getSupportFragmentManager().isStateSaved()
                || activity.getSupportFragmentManager().findFragmentByTag(TAG) != null) return;
        var userDataManager = new UserDataManager(activity);
        var preferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String owner = preferences.getString("pending_owner", "");
        if (!userDataManager.isLoggedIn() || owner.isEmpty()) return;
        // The marker is removed before the account check, so a marker left by another account is
        // dropped without a dialog, and each markLogin yields at most one dialog.
        preferences.edit().remove("pending_owner").apply();
        if (!owner.equals(TodayCoinManager.getCurrentAccountKey(activity))) return;
        var dialog = new WelfareWelcomeDialog();
        Bundle arguments = new Bundle();
        // The owner argument is what current() later compares with the live account key.
        arguments.putString("owner", owner);
        dialog.setArguments(arguments);
        // showNow commits synchronously, so findFragmentByTag sees the dialog at once.
        dialog.showNow(activity.getSupportFragmentManager(), TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        var content = requireActivity().getLayoutInflater()
                .inflate(R.layout.dialog_welfare_welcome, null, false);
        var dialog = new AlertDialog.Builder(requireContext()).setView(content).create();
        // A tap outside does not close the dialog; only the two buttons and the system cancel path
        // do.
        dialog.setCanceledOnTouchOutside(false);
        content.findViewById(R.id.welcome_later).setOnClickListener(view -> dismiss());
        content.findViewById(R.id.welcome_go_welfare).setOnClickListener(view -> {
            // This must come before dismiss(), because the flag is read in onDismiss.
            openingWelfare = true;
            var activity = (MainActivity) getActivity();
            dismiss();
            if (activity != null && !activity.isFinishing()) activity.openWelfarePage();
        });
        ImmersiveUtil.prepareDialogForImmersive(dialog);
        loadBenefits(content);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null || dialog.getWindow() == null) return;
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The width is 88% of the screen: 1080 px gives 950.4, which truncates to 950.
        dialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.88f),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setDimAmount(0.6f);
        ImmersiveUtil.applyDialogImmersive(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on resume so immersive mode holds after the app returns to the foreground.
        if (getDialog() != null) ImmersiveUtil.applyDialogImmersive(getDialog());
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() != null) ImmersiveUtil.hideNavigationBar(getActivity());
        // A configuration change is excluded, so a rotation neither clears the window nor fires
        // the close callback.
        if (getActivity() instanceof MainActivity activity && !activity.isFinishing()
                && !activity.isDestroyed() && !activity.isChangingConfigurations()) {
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .remove("suppress_home_until").apply();
            if (!openingWelfare) activity.onWelfareGuideClosed();
        }
    }

    /**
     * The user id and token are captured before the requests, so each callback can check that the
     * same session is still live.
     */
    private void loadBenefits(View content) {
        var userDataManager = new UserDataManager(requireContext());
        String userId = userDataManager.getUserId();
        String token = userDataManager.getToken();
        InvitationApi.request(requireContext(), ApiConstants.PERK_CONFIG, new FormBody.Builder(),
                (payload, ignored) -> {
                    if (!current(userId, token) || payload == null) return;
                    // The daily bag is checked by its own request, so leave it out of the promotions here
                    JsonObject withoutDailyBag = payload.deepCopy();
                    withoutDailyBag.addProperty("daily_bag_enabled", false);
                    var promotions = ActivityPerkConfig.promotions(withoutDailyBag);
                    renderHeadline(content, promotions);
                    // A missing or false flag ends here, and the headline built from promotions
                    // alone stays.
                    if (!payload.has("daily_bag_enabled") || !payload.get("daily_bag_enabled").getAsBoolean()) return;
                    InvitationApi.request(requireContext(), ApiConstants.DAILY_BAG,
                            new FormBody.Builder().add("claim", "0"), (response, error) -> {
                                if (!current(userId, token) || response == null
                                        || !response.has("daily_bag_enabled")
                                        || !response.get("daily_bag_enabled").getAsBoolean()) return;
                                // The daily bag entry goes first, ahead of the promotions from the
                                // config request.
                                List<String> benefits = new ArrayList<>();
                                benefits.add("每日福袋领现金");
                                benefits.addAll(promotions);
                                renderHeadline(content, benefits);
                                var rewardTitle = (TextView) content.findViewById(R.id.welcome_reward_title);
                                var rewardNote = (TextView) content.findViewById(R.id.welcome_reward_note);
                                // A missing "claimed" field is read as not claimed.
                                boolean claimed = response.has("claimed") && response.get("claimed").getAsBoolean();
                                // This runs after renderHeadline, so it overwrites the generic
                                // reward title and note it set.
                                rewardTitle.setText(claimed ? "今日福袋已收下" : "每日福袋，现金相送");
                                rewardNote.setText(claimed ? "去福利页看看其他任务吧" : "去福利页完成任务，解锁你的现金福袋");
                            });
                });
    }

    /**
     * Returns false once the fragment is detached or the dialog is no longer showing. It then
     * requires the same account key as the owner argument, a logged-in user and an unchanged user
     * id, and compares the token null-safely.
     */
    private boolean current(String userId, String token) {
        if (!isAdded() || getDialog() == null || !getDialog().isShowing()) return false;
        var userDataManager = new UserDataManager(requireContext());
        return TodayCoinManager.getCurrentAccountKey(requireContext())
                .equals(requireArguments().getString("owner")) && userDataManager.isLoggedIn()
                && userId.equals(userDataManager.getUserId()) && Objects.equals(token, userDataManager.getToken());
    }

    /**
     * An empty list gives the plain login texts and leaves the reward title and note as they are.
     * A non-empty list switches to the cash texts and also sets a generic reward title and note.
     */
    private void renderHeadline(View content, List<String> benefits) {
        ((TextView) content.findViewById(R.id.welcome_headline)).setText(benefits.isEmpty() ? "登录成功" : "天天领现金");
        ((TextView) content.findViewById(R.id.welcome_subtitle)).setText(benefits.isEmpty() ? "福利等你来" : "好礼送不停");
        if (!benefits.isEmpty()) {
            ((TextView) content.findViewById(R.id.welcome_reward_title)).setText("现金好礼，等你来领");
            ((TextView) content.findViewById(R.id.welcome_reward_note)).setText("打开福利页，发现今天的小惊喜");
        }
    }
}
