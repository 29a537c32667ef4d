/*
 * Turns an entry view inside a root container into a floating button: a tap acts as a click, while
 * a long press lets the user drag it and keeps its position. Positions are stored as fractions (0
 * to 1) of the movable range in named preferences, so they survive screen size changes. Each
 * global layout pass of the root re-applies the position. Until the user has dragged it, the entry
 * sits at the right edge, lined up with an optional anchor view. dispose must be called when the
 * views go away to detach both the touch and the layout listeners.
 */
package com.raldetra.print.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;

public final class LongPressFloatHelper {
    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";
    /**
     * A one-time flag: the first time a preferences file is seen, the stored x is reset to the
     * right edge.
     */
    private static final String KEY_RIGHT_EDGE_POSITION_VERSION = "right_edge_position_v1";

    private final View root;
    private final View entry;
    private final View anchor;
    private final SharedPreferences prefs;
    private final int slop;
    /**
     * Both are kept as fields because each method reference creates a new object, and
     * removeCallbacks and removeOnGlobalLayoutListener need the very same instance that was
     * registered.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layout = this::position;
    private final Runnable longPress = this::beginDrag;

    private boolean touching;
    private boolean dragging;
    private boolean moved;
    private boolean manual;
    private boolean disposed;
    private float downX;
    private float downY;
    private float startX;
    private float startY;
    private float relativeX;
    private float relativeY;

    /**
     * Registers the touch and layout listeners right away; anchor may be null, and the caller owns
     * the lifecycle through pause and dispose.
     */
    public LongPressFloatHelper(View root, View entry, View anchor, String prefsName) {
        this.root = root;
        this.entry = entry;
        this.anchor = anchor;
        this.prefs = root.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.slop = ViewConfiguration.get(root.getContext()).getScaledTouchSlop();
        // Only x is overwritten, so a y saved by an earlier drag survives while the entry snaps
        // back to the right edge once.
        if (!prefs.getBoolean(KEY_RIGHT_EDGE_POSITION_VERSION, false)) {
            prefs.edit()
                    .putFloat(KEY_X, 1f)
                    .putBoolean(KEY_RIGHT_EDGE_POSITION_VERSION, true)
                    .apply();
        }
        // Saved positions are used only if both coordinates exist; after the one-time step x
        // always exists, so in practice this depends on a y from a past drag.
        this.manual = prefs.contains(KEY_X) && prefs.contains(KEY_Y);
        this.relativeX = prefs.getFloat(KEY_X, 1f);
        this.relativeY = prefs.getFloat(KEY_Y, 0f);

        entry.setOnTouchListener((view, event) -> touch(event));
        root.getViewTreeObserver().addOnGlobalLayoutListener(layout);
    }

    /**
     * Runs after the long-press timeout; it is ignored if the finger lifted, moved beyond the
     * slop, or the helper was disposed in the meantime.
     */
    private void beginDrag() {
        if (!touching || moved || disposed) return;
        dragging = true;
        entry.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        // Stops a scrolling parent from stealing the gesture mid-drag; pause turns this off again.
        entry.getParent().requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Consumes every event so that this view gets the whole gesture; a click is fired by hand on
     * ACTION_UP only when there was no drag and no movement.
     */
    private boolean touch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                dragging = false;
                moved = false;
                downX = event.getRawX();
                downY = event.getRawY();
                startX = entry.getX();
                startY = entry.getY();
                // Uses the system long-press timeout, so dragging starts at the same delay as the
                // platform's own long presses.
                entry.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Moving beyond the touch slop before the timeout cancels the long press, so that
                // gesture becomes neither a click nor a drag; once dragging, further movement
                // never cancels it.
                if (Math.hypot(dx, dy) > slop) {
                    moved = true;
                    if (!dragging) entry.removeCallbacks(longPress);
                }
                if (dragging) {
                    manual = true;
                    entry.setX(clamp(startX + dx, minX(), maxX()));
                    entry.setY(clamp(startY + dy, minY(), maxY()));
                    // Stored as a fraction of the range: with minX 22, maxX 822 and the entry at
                    // 422, relativeX is 0.5; Math.max(1f, ...) avoids dividing by zero when the
                    // range collapses.
                    relativeX = (entry.getX() - minX()) / Math.max(1f, maxX() - minX());
                    relativeY = (entry.getY() - minY()) / Math.max(1f, maxY() - minY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Computed before pause clears touching and dragging.
                boolean click = touching && !dragging && !moved;
                if (dragging) prefs.edit().putFloat(KEY_X, relativeX).putFloat(KEY_Y, relativeY).apply();
                pause();
                if (click) entry.performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                pause();
                return true;
            default:
                return true;
        }
    }

    /**
     * Skipped while dragging, so layout passes do not fight the finger, and also skipped until
     * both views have been measured.
     */
    private void position() {
        if (disposed || dragging || entry.getVisibility() != View.VISIBLE || entry.getWidth() == 0 || root.getWidth() == 0) {
            return;
        }
        // Values are clamped to 0 to 1 before scaling, so a stored fraction outside that range
        // still lands inside the root.
        if (manual) {
            entry.setX(minX() + clamp(relativeX, 0f, 1f) * (maxX() - minX()));
            entry.setY(minY() + clamp(relativeY, 0f, 1f) * (maxY() - minY()));
            return;
        }
        // Default placement: right edge, and 140dp below the top inset when there is no anchor.
        entry.setX(maxX());
        float y = minY() + dp(140);
        if (anchor != null) {
            int[] anchorLocation = new int[2];
            int[] rootLocation = new int[2];
            anchor.getLocationInWindow(anchorLocation);
            root.getLocationInWindow(rootLocation);
            // Centers the entry on the anchor and then lifts it 16dp: an anchor at window y 500 in
            // a root at 100, 60 tall, with a 40-tall entry, gives 400 + 10 - 16dp.
            y = anchorLocation[1] - rootLocation[1] + (anchor.getHeight() - entry.getHeight()) / 2f - dp(16);
        }
        entry.setY(clamp(y, minY(), maxY()));
    }

    /**
     * Cancels a pending long press and ends any drag without saving; the stored position changes
     * only on ACTION_UP after a drag.
     */
    public void pause() {
        entry.removeCallbacks(longPress);
        touching = false;
        dragging = false;
        entry.getParent().requestDisallowInterceptTouchEvent(false);
    }

    /**
     * After this, pending long presses and layout passes do nothing; the layout listener is
     * removed only if the observer is still alive, since a dead observer throws.
     */
    public void dispose() {
        disposed = true;
        pause();
        entry.setOnTouchListener(null);
        if (root.getViewTreeObserver().isAlive()) {
            root.getViewTreeObserver().removeOnGlobalLayoutListener(layout);
        }
    }

    private float minX() { return root.getPaddingLeft() + dp(8); }

    private float minY() { return root.getPaddingTop() + dp(8); }

    /**
     * Math.max keeps the range from going negative when the root is narrower than the entry plus
     * padding, so clamp never sees min greater than max.
     */
    private float maxX() { return Math.max(minX(), root.getWidth() - root.getPaddingRight() - entry.getWidth()); }

    private float maxY() { return Math.max(minY(), root.getHeight() - root.getPaddingBottom() - entry.getHeight() - dp(8)); }

    private float clamp(float value, float min, float max) { return Math.max(min, Math.min(value, max)); }

    /**
     * Rounds to whole pixels; at density 2.75, dp(8) is 22.
     */
    private int dp(int value) { return Math.round(value * root.getResources().getDisplayMetrics().density); }
}
