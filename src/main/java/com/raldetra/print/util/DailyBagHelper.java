/*
 * Runs a floating "daily bag" entry inside a fragment's root view. The entry is shown, hidden and
 * labelled from the server's status reply, and a click opens a progress, expired or draw dialog.
 * Each request posts the user id, token and a claim flag. The draw dialog's button sends the same
 * request with the claim flag set, and that reply fills in the prize and runs the granted
 * callback. The host should call resume, pause and dispose as its lifecycle moves, because dispose
 * makes later callbacks drop their results. A long press turns into a drag, and the position is
 * saved as fractions of the free area, then re-applied on every layout or scroll pass.
 */
package com.raldetra.print.util;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldetra.print.MainActivity;
import com.raldetra.print.R;
import com.raldetra.print.UserDataManager;
import com.raldetra.print.net.ApiConstants;
import com.raldetra.print.net.SecureOkHttpClient;
import com.raldetra.print.ui.home.HomeFragment;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 每日福袋浮窗：拉取状态、拖动视图、完成看广后开奖。
 */
public final class DailyBagHelper {

    /**
     * Log tag for the one status line written per successful reply.
     */
    private static final String TAG = "DailyBagState";
    private static final String API_URL = ApiConstants.DAILY_BAG;

    private final Fragment fragment;
    private final View root;
    private final Runnable granted;
    /**
     * One client per helper; `call` below always holds the most recently enqueued request so
     * dispose can cancel it.
     */
    private final OkHttpClient client = SecureOkHttpClient.create();
    private final View entry;
    private final TextView label;
    private final SharedPreferences placement;
    /**
     * Kept as fields so dispose removes the same listener instances that the constructor added; a
     * fresh method reference would not match them.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener positioned = this::position;
    private final ViewTreeObserver.OnScrollChangedListener scrolled = this::position;
    /**
     * The same Runnable instance has to be posted and later passed to removeCallbacks, or a
     * pending long press could not be cancelled.
     */
    private final Runnable beginDrag = this::beginDrag;

    private Call call;
    /**
     * Shared by all three dialogs, so at most one is tracked; prize and draw are only set by
     * showDraw and are read back when a claim reply arrives.
     */
    private AlertDialog dialog;
    private TextView prize;
    private Button draw;
    private ObjectAnimator shake;
    private AnimatorSet heartbeat;
    /**
     * True from enqueue until the reply reaches the UI thread; it blocks overlapping requests and
     * the draw dialog's buttons meanwhile.
     */
    private boolean busy;
    /**
     * Set once by dispose; it makes usable() false for good, so late replies and layout passes do
     * nothing.
     */
    private boolean disposed;
    /**
     * touching starts on finger down, dragging only after the long-press timeout, and moved once
     * the finger passes the touch slop.
     */
    private boolean touching;
    private boolean dragging;
    private boolean moved;
    private boolean manualPosition;
    private float downX;
    private float downY;
    private float startX;
    private float startY;
    /**
     * Saved position as fractions from 0 to 1 of the free horizontal and vertical range, so it
     * survives a change in root size.
     */
    private float positionX;
    private float positionY;
    /**
     * Goal used before any enabled reply has arrived, for example when a logged-out click shows
     * the progress dialog at 0/10.
     */
    private int currentGoal = 10;

    /**
     * Looks up the entry and its label in root, loads any saved position, and hooks up click,
     * touch, layout and scroll handling.
     */
    public DailyBagHelper(Fragment fragment, View root, Runnable granted) {
        this.fragment = fragment;
        this.root = root;
        this.granted = granted;
        entry = root.findViewById(R.id.daily_bag_float);
        label = root.findViewById(R.id.daily_bag_label);
        placement = root.getContext().getSharedPreferences(
                "daily_bag_position_" + fragment.getClass().getSimpleName(), Context.MODE_PRIVATE);
        // A position counts as manual only when both keys were saved; otherwise position() uses
        // the default placement.
        manualPosition = placement.contains("x") && placement.contains("y");
        positionX = placement.getFloat("x", 0f);
        positionY = placement.getFloat("y", 0f);
        // 默认显示入口，状态请求成功后按 enabled / eligible 决定是否隐藏。
        entry.setVisibility(View.VISIBLE);
        label.setText("每日福袋");
        // A click sends a status-only request that opens the matching dialog when the reply comes
        // back.
        entry.setOnClickListener(v -> request(false, true));
        // 长按后可拖动入口，轻点时触发点击。
        entry.setOnTouchListener((v, event) -> handleTouch(event));
        // Layout and scroll passes both call position(), so the entry follows size changes and
        // scrolling of the anchor.
        root.getViewTreeObserver().addOnGlobalLayoutListener(positioned);
        root.getViewTreeObserver().addOnScrollChangedListener(scrolled);
    }

    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Fetches fresh status and starts the pulse; animate() returns at once if a pulse is already
     * running.
     */
    public void resume() {
        refresh();
        animate();
    }

    /**
     * Drops any pending long press and stops the pulse; a request already in flight still
     * delivers.
     */
    public void pause() {
        cancelTouch();
        stopAnimation();
    }

    /**
     * Marks the helper dead before anything else, so a reply arriving during or after teardown
     * clears busy and returns.
     */
    public void dispose() {
        disposed = true;
        cancelTouch();
        // 移除注册在宿主 View 的 ViewTreeObserver 上的监听。
        if (root.getViewTreeObserver().isAlive()) {
            root.getViewTreeObserver().removeOnGlobalLayoutListener(positioned);
            root.getViewTreeObserver().removeOnScrollChangedListener(scrolled);
        }
        stopAnimation();
        if (call != null) call.cancel();
        if (dialog != null) dialog.dismiss();
    }


    public void refresh() {
        request(false, false);
    }

    private boolean usable() {
        // Rejects results meant for a view that has since been replaced, by comparing the
        // fragment's current view with the root captured at construction.
        return !disposed && fragment.isAdded() && fragment.getView() == root;
    }

    /** 状态请求的回调只在 Fragment 附着和视图实例相同的前提下继续执行。 */

    private void request(boolean claim, boolean click) {
        // claim=true comes only from the draw button and click=true only from tapping the entry;
        // refresh sends both false and stays silent on failure.
        if (!usable()) return;
        if (busy) {
            if (click) toast("正在同步福袋进度，请稍候");
            return;
        }
        // The id, token and login-type flag are captured now and compared again in deliver to
        // detect an account change while the request is in flight.
        UserDataManager userDataManager = new UserDataManager(root.getContext());
        String userId = userDataManager.isLoggedIn() ? userDataManager.getUserId() : "";
        String token = userDataManager.getToken();
        boolean alipayLogin = userDataManager.isAlipayLogin();
        // A logged-out tap shows the progress dialog at 0 of currentGoal without a network call; a
        // logged-out refresh still posts with an empty user id.
        if (click && userId.isEmpty()) {
            showProgress(0, currentGoal);
            return;
        }
        if (claim && userId.isEmpty()) {
            toast("请先登录账号，再领取每日福袋");
            return;
        }
        // Set before enqueue and cleared at the start of the UI-thread delivery.
        busy = true;
        RequestBody body = new FormBody.Builder()
                .add("user_id", userId)
                .add("token", token)
                .add("packagename", "com.raldetra.print")
                .add("claim", claim ? "1" : "0")
                .build();
        Request request = new Request.Builder().url(API_URL).post(body).build();
        call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(null, "网络异常，请重试");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    // A non-2xx status or a missing body throws into the catch below, which gives
                    // the generic response-error message.
                    if (!r.isSuccessful() || r.body() == null) throw new IOException();
                    JsonObject json = JsonParser.parseString(r.body().string()).getAsJsonObject();
                    // Only code 1 counts as success; the server's msg is shown when present. A
                    // missing code field also ends in the catch.
                    if (json.get("code").getAsInt() != 1) {
                        deliver(null, json.has("msg") ? json.get("msg").getAsString() : "暂时无法领取，请重试");
                        return;
                    }
                    deliver(json.getAsJsonObject("data"), null);
                } catch (Exception e) {
                    deliver(null, "福袋响应异常，请重试");
                }
            }

            private void deliver(JsonObject data, String message) {
                // Results are applied on the UI thread; with no activity attached, nothing is
                // posted.
                if (fragment.getActivity() == null) return;
                fragment.requireActivity().runOnUiThread(() -> {
                    // Cleared before the usable check, so a discarded reply still lets the next
                    // request go out.
                    busy = false;
                    if (!usable()) return;
                    String currentUserId = userDataManager.isLoggedIn() ? userDataManager.getUserId() : "";
                    // If the login type, user id or token changed since the request was built, the
                    // reply is dropped, any dialog is closed and a new status request is sent.
                    if (alipayLogin != userDataManager.isAlipayLogin()
                            || !userId.equals(currentUserId)
                            || !Objects.equals(token, userDataManager.getToken())) {
                        if (dialog != null) dialog.dismiss();
                        refresh();
                        return;
                    }
                    // Any reply, success or failure, stops the draw dialog's shaking icon.
                    if (shake != null) {
                        shake.cancel();
                        shake = null;
                    }
                    // On failure the label switches to a retry hint only while the entry is
                    // visible. Toasts appear only for user actions, and a failed claim re-enables
                    // the draw button as a retry.
                    if (data == null) {
                        if (entry.getVisibility() == View.VISIBLE) label.setText("福袋 · 点击重试");
                        if (click || claim) toast(message);
                        if (claim && draw != null) {
                            draw.setEnabled(true);
                            draw.setText("重试开奖");
                        }
                        return;
                    }
                    // daily_bag_enabled is required; eligible is optional, and when it is absent
                    // the activity is not treated as expired.
                    boolean enabled = data.get("daily_bag_enabled").getAsBoolean();
                    boolean expired = data.has("eligible") && !data.get("eligible").getAsBoolean();
                    Log.i(TAG, "enabled=" + enabled
                            + ", expired=" + expired
                            + ", days_remaining="
                            + (data.has("days_remaining") ? data.get("days_remaining").getAsString() : "unknown"));
                    // 活动开启或已到期时显示入口，否则隐藏。
                    entry.setVisibility(enabled || expired ? View.VISIBLE : View.GONE);
                    // Expiry is checked before the enabled flag, so an expired user keeps a
                    // visible entry even when the activity is off. The period defaults to 30 days
                    // when the field is missing.
                    if (expired) {
                        label.setText("福袋已到期");
                        animate();
                        if (click || claim) {
                            showExpired(data.has("daily_bag_period_days")
                                    ? data.get("daily_bag_period_days").getAsInt() : 30);
                        }
                        return;
                    }
                    // The entry has just been set to GONE here, so the pulse is stopped too.
                    if (!enabled) {
                        stopAnimation();
                        if (click || claim) toast("每日福袋暂未开启");
                        return;
                    }
                    boolean claimed = data.get("claimed").getAsBoolean();
                    int watched = data.get("watched").getAsInt();
                    int goal = data.get("daily_bag_ad_count").getAsInt();
                    currentGoal = goal;
                    // Claimed takes priority. Otherwise, for example, watched 3 with goal 10 shows
                    // 3/10, and watched 12 with goal 10 shows the ready-to-draw text.
                    label.setText(claimed ? "今日已领取"
                            : watched >= goal ? "福袋可开奖" : "每日福袋 " + Math.min(watched, goal) + "/" + goal);
                    animate();
                    // The prize text is written only when the draw dialog is still open and the
                    // fragment resumed, but the granted callback runs on every successful claim.
                    if (claim) {
                        if (dialog != null && dialog.isShowing() && fragment.isResumed()) {
                            prize.setText(data.get("reward").getAsString() + " 元");
                            draw.setEnabled(true);
                            draw.setText("开心收下");
                            draw.setOnClickListener(v -> dialog.dismiss());
                        }
                        if (granted != null) granted.run();
                    } else if (click) {
                        if (claimed) toast("今日福袋已领取 " + data.get("reward").getAsString() + " 元，明天再来");
                        else if (watched < goal) showProgress(watched, goal);
                        else showDraw(data);
                    }
                });
            }
        });
    }

    /**
     * Builds the expired dialog by hand; like the other two dialogs it refuses to open over one
     * already showing or while the fragment is not resumed.
     */
    private void showExpired(int periodDays) {
        if (!usable() || !fragment.isResumed() || (dialog != null && dialog.isShowing())) return;
        LinearLayout panel = new LinearLayout(root.getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(24), dp(26), dp(24), dp(16));
        panel.setBackgroundResource(R.drawable.bg_invitation_panel);
        ImageView icon = new ImageView(root.getContext());
        icon.setImageResource(R.drawable.ic_daily_bag);
        panel.addView(icon, new LinearLayout.LayoutParams(dp(72), dp(82)));
        TextView heading = text("每日福袋活动已到期", 20, 0xFFA83925);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setPadding(0, dp(12), 0, 0);
        panel.addView(heading);
        TextView period = text("注册后 " + periodDays + " 天专属福利", 13, 0xFFD85C2B);
        period.setPadding(dp(16), dp(8), dp(16), dp(8));
        GradientDrawable periodBackground = new GradientDrawable();
        periodBackground.setColor(0xFFFFEAD7);
        periodBackground.setCornerRadius(dp(18));
        period.setBackground(periodBackground);
        LinearLayout.LayoutParams periodParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        periodParams.topMargin = dp(16);
        panel.addView(period, periodParams);
        TextView description = text("你的每日福袋活动期限已结束\n前往福利页，发现更多任务", 14, 0xFF8B6450);
        description.setLineSpacing(dp(5), 1f);
        description.setPadding(0, dp(18), 0, 0);
        panel.addView(description);
        TextView action = text("去福利页看看", 17, 0xFFFFFFFF);
        action.setTypeface(null, Typeface.BOLD);
        action.setBackgroundResource(R.drawable.bg_invitation_confirm);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        actionParams.topMargin = dp(24);
        panel.addView(action, actionParams);
        TextView close = text("我知道了", 13, 0xFF9D7867);
        panel.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
        // The button handlers read the dialog field at click time, and it still points to this
        // dialog because no other dialog opens while it is showing.
        dialog = new AlertDialog.Builder(root.getContext()).setView(panel).create();
        action.setOnClickListener(v -> {
            dialog.dismiss();
            if (fragment.getActivity() instanceof MainActivity) {
                ((MainActivity) fragment.getActivity()).openWelfarePage();
            }
        });
        close.setOnClickListener(v -> dialog.dismiss());
        ImmersiveUtil.showImmersive(dialog);
        // The transparent window lets the panel's own background and corners show, and the width
        // is 86% of the screen, for example 928 px on a 1080 px display.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(
                    (int) (root.getResources().getDisplayMetrics().widthPixels * 0.86f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Counts are clamped for display: watched 12 with goal 10 shows 10 / 10 with 0 remaining.
     */
    private void showProgress(int watched, int goal) {
        if (!usable() || !fragment.isResumed() || (dialog != null && dialog.isShowing())) return;
        LinearLayout panel = new LinearLayout(root.getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(24), dp(26), dp(24), dp(16));
        panel.setBackgroundResource(R.drawable.bg_invitation_panel);

        ImageView icon = new ImageView(root.getContext());
        icon.setImageResource(R.drawable.ic_daily_bag);
        panel.addView(icon, new LinearLayout.LayoutParams(dp(72), dp(82)));

        TextView title = text("多看一点，现金加一份", 21, 0xFFA83925);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(0, dp(12), 0, 0);
        panel.addView(title);

        TextView body = text("每天看完" + goal + "条广告，就可以点击福袋，领取额外现金奖励", 14, 0xFF8B6450);
        body.setPadding(0, dp(14), 0, dp(16));
        panel.addView(body);

        TextView progress = text("今日已看 " + Math.min(watched, goal) + " / " + goal + " 条，还差 "
                + Math.max(0, goal - watched) + " 条", 14, 0xFFD85C2B);
        progress.setTypeface(null, Typeface.BOLD);
        panel.addView(progress);

        TextView action = text("去完成任务", 17, 0xFFFFFFFF);
        action.setTypeface(null, Typeface.BOLD);
        action.setBackgroundResource(R.drawable.bg_invitation_confirm);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        actionParams.topMargin = dp(22);
        panel.addView(action, actionParams);

        TextView close = text("我知道了", 13, 0xFF9D7867);
        panel.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));

        dialog = new AlertDialog.Builder(root.getContext()).setView(panel).create();
        action.setOnClickListener(v -> {
            dialog.dismiss();
            if (fragment.getActivity() instanceof MainActivity) {
                ((MainActivity) fragment.getActivity()).openWelfarePage();
            }
        });
        close.setOnClickListener(v -> dialog.dismiss());
        ImmersiveUtil.showImmersive(dialog);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout((int) (root.getResources().getDisplayMetrics().widthPixels * 0.86f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Opens the draw dialog. The prize line first shows the server's min to max range and is
     * replaced with the actual reward after a successful claim.
     */
    private void showDraw(JsonObject data) {
        if (!usable() || !fragment.isResumed() || (dialog != null && dialog.isShowing())) return;
        LinearLayout panel = new LinearLayout(root.getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(24), dp(28), dp(24), dp(22));
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFFFE9BA, 0xFFFFF7E6});
        background.setCornerRadius(dp(24));
        panel.setBackground(background);

        TextView title = text("每日幸运福袋", 24, 0xFF9A321C);
        title.setTypeface(null, Typeface.BOLD);
        panel.addView(title);
        ImageView icon = new ImageView(root.getContext());
        icon.setImageResource(R.drawable.ic_daily_bag);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(100), dp(112));
        iconParams.topMargin = dp(14);
        panel.addView(icon, iconParams);

        prize = text(data.get("daily_bag_min_money").getAsString() + "～" + data.get("daily_bag_max_money").getAsString() + " 元",
                27, 0xFFD53B23);
        prize.setTypeface(null, Typeface.BOLD);
        panel.addView(prize);

        // The registration-period clause appears only when the reply includes
        // daily_bag_period_days.
        TextView body = text("今日任务已完成，开启你的好运\n"
                + (data.has("daily_bag_period_days") ? "注册起" + data.get("daily_bag_period_days").getAsInt() + "天内，" : "")
                + "每天一次，多台手机共享", 12, 0xFF8B6A4D);
        body.setPadding(0, dp(12), 0, dp(16));
        panel.addView(body);

        draw = new Button(root.getContext());
        draw.setText("立即开奖");
        draw.setTextColor(0xFFFFFFFF);
        GradientDrawable buttonBackground = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFFF7038, 0xFFDB3026});
        buttonBackground.setCornerRadius(dp(28));
        draw.setBackground(buttonBackground);
        panel.addView(draw, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));

        TextView later = text("稍后再领", 13, 0xFF967459);
        later.setPadding(0, dp(14), 0, 0);
        panel.addView(later);

        dialog = new AlertDialog.Builder(root.getContext()).setView(panel).create();
        ImmersiveUtil.showImmersive(dialog);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout((int) (root.getResources().getDisplayMetrics().widthPixels * 0.86f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // "Later" is ignored while a claim is in flight, so the dialog stays open to receive the
        // prize.
        later.setOnClickListener(v -> { if (!busy) dialog.dismiss(); });
        // However the dialog closes, an ongoing shake is cancelled and released.
        dialog.setOnDismissListener(d -> {
            if (shake != null) {
                shake.cancel();
                shake = null;
            }
        });
        // Guarded by busy so repeated taps cannot send a second claim; deliver re-enables or
        // relabels the button.
        draw.setOnClickListener(v -> {
            if (busy) return;
            draw.setEnabled(false);
            draw.setText("开奖中…");
            // The icon wobbles back and forth and repeats until deliver or the dismiss listener
            // cancels it.
            shake = ObjectAnimator.ofFloat(icon, View.ROTATION, 0f, -8f, 8f, -5f, 5f, 0f);
            shake.setDuration(650);
            shake.setRepeatCount(ValueAnimator.INFINITE);
            shake.start();
            request(true, false);
        });
    }

    /**
     * Runs after the long-press timeout and starts a drag only if the finger is still down and has
     * not moved past the slop.
     */
    private void beginDrag() {
        if (!touching || moved) return;
        dragging = true;
        stopAnimation();
        entry.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    /**
     * Every event is consumed, so the click listener fires only through performClick on a short,
     * still tap.
     */
    private boolean handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                dragging = false;
                moved = false;
                downX = event.getRawX();
                downY = event.getRawY();
                startX = entry.getX();
                startY = entry.getY();
                entry.postDelayed(beginDrag, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Once the finger passes the slop, a pending long press is cancelled and the touch
                // can no longer become a drag or a click; an active drag carries on.
                if (Math.hypot(dx, dy) > ViewConfiguration.get(root.getContext()).getScaledTouchSlop()) {
                    moved = true;
                    if (!dragging) entry.removeCallbacks(beginDrag);
                }
                if (dragging) {
                    // Bounds keep an 8 dp margin on the left, top and right and 16 dp at the
                    // bottom; Math.max keeps the upper bound at least 8 dp when root is too small.
                    float maxX = Math.max(dp(8), root.getWidth() - entry.getWidth() - dp(8));
                    float maxY = Math.max(dp(8), root.getHeight() - entry.getHeight() - dp(16));
                    entry.setX(Math.max(dp(8), Math.min(startX + dx, maxX)));
                    entry.setY(Math.max(dp(8), Math.min(startY + dy, maxY)));
                    // Example at density 1 with root width 400 and entry width 80: maxX is 312,
                    // and x 160 gives (160-8)/(312-8) = 0.5. The Math.max(1f, …) avoids dividing
                    // by zero when the range collapses.
                    positionX = (entry.getX() - dp(8)) / Math.max(1f, maxX - dp(8));
                    positionY = (entry.getY() - dp(8)) / Math.max(1f, maxY - dp(8));
                    manualPosition = true;
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Worked out before cancelTouch resets touching and dragging.
                boolean shouldClick = touching && !dragging && !moved;
                // The position is saved only at the end of a drag, so a plain tap never overwrites
                // it.
                if (dragging && manualPosition) {
                    // 保存拖动后的相对位置。
                    placement.edit().putFloat("x", positionX).putFloat("y", positionY).apply();
                }
                cancelTouch();
                animate();
                if (shouldClick) entry.performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancelTouch();
                animate();
                return true;
            default:
                return true;
        }
    }

    /**
     * Leaves moved as it is; the next ACTION_DOWN resets it.
     */
    private void cancelTouch() {
        entry.removeCallbacks(beginDrag);
        touching = false;
        dragging = false;
    }

    /**
     * Skipped while dragging so layout passes do not fight the finger, and until both views are
     * measured.
     */
    private void position() {
        if (disposed || dragging || entry.getWidth() == 0 || root.getWidth() == 0) return;
        float maxX = Math.max(dp(8), root.getWidth() - entry.getWidth() - dp(8));
        float maxY = Math.max(dp(8), root.getHeight() - entry.getHeight() - dp(16));
        if (manualPosition) {
            // 按保存的相对比例还原拖动后的位置，使入口保持在可见区域内。
            entry.setX(dp(8) + Math.max(0f, Math.min(1f, positionX)) * (maxX - dp(8)));
            entry.setY(dp(8) + Math.max(0f, Math.min(1f, positionY)) * (maxY - dp(8)));
            return;
        }
        // The default placement sits flush at the left edge, with no margin.
        entry.setX(0);
        // On the home fragment the entry is centred vertically.
        if (fragment instanceof HomeFragment) {
            // 首页：入口停留在屏幕中段。
            entry.setY(Math.max(0f, (root.getHeight() - entry.getHeight()) / 2f));
            return;
        }
        View anchor = root.findViewById(R.id.daily_bag_anchor);
        if (anchor == null) return;
        int[] anchorLocation = new int[2];
        int[] rootLocation = new int[2];
        anchor.getLocationInWindow(anchorLocation);
        root.getLocationInWindow(rootLocation);
        // Puts the entry's centre 6 dp above the anchor's top edge, in root coordinates, then
        // clamps it between 8 dp and maxY.
        float targetY = anchorLocation[1] - rootLocation[1] - dp(6) - entry.getHeight() / 2f;
        entry.setY(Math.max(dp(8), Math.min(targetY, maxY)));
    }

    private void animate() {
        // The heartbeat check stops repeated calls from stacking pulses; dragging, a hidden entry
        // or a paused fragment also prevent it.
        if (!usable() || !fragment.isResumed() || entry.getVisibility() != View.VISIBLE || dragging || heartbeat != null) return;
        // Two beats of shrinking size followed by a rest, 1500 ms per cycle and repeating forever,
        // until stopAnimation cancels it.
        ObjectAnimator x = ObjectAnimator.ofFloat(entry, View.SCALE_X, 1f, 1.10f, 1f, 1.06f, 1f, 1f);
        ObjectAnimator y = ObjectAnimator.ofFloat(entry, View.SCALE_Y, 1f, 1.10f, 1f, 1.06f, 1f, 1f);
        x.setRepeatCount(ValueAnimator.INFINITE);
        y.setRepeatCount(ValueAnimator.INFINITE);
        heartbeat = new AnimatorSet();
        heartbeat.playTogether(x, y);
        heartbeat.setDuration(1500);
        heartbeat.start();
    }

    private void stopAnimation() {
        if (heartbeat != null) {
            heartbeat.cancel();
            heartbeat = null;
        }
        // Resets the scale so a pulse cancelled mid-beat does not leave the entry enlarged.
        entry.setScaleX(1f);
        entry.setScaleY(1f);
    }

    /**
     * Creates a centred label; setTextSize with a plain number uses sp units.
     */
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(root.getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private int dp(int value) {
        // Converts dp to whole pixels by rounding, for example dp(8) at density 2.75 gives 22.
        return Math.round(value * root.getResources().getDisplayMetrics().density);
    }

    private void toast(String value) {
        Toast.makeText(root.getContext(), value, Toast.LENGTH_LONG).show();
    }
}
