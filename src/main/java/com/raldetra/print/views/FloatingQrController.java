/*
 * Keeps a floating view inside a padded viewport. Until the user moves it, it is docked at the
 * right edge and centred vertically on an anchor view, and every layout change of the viewport,
 * floating view or anchor recomputes this. Touches are split into a tap, a long-press hold and a
 * drag. Moving past the touch slop starts a drag that clamps the view inside the padding and marks
 * it user-placed, after which layout changes only re-clamp it. A hold gives haptic feedback and
 * suppresses the click. dispose detaches the touch listener and the layout listeners.
 */
package com.raldetra.print.views;

import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public final class FloatingQrController implements View.OnTouchListener {
    private final ViewGroup viewport;
    private final View floatingView;
    private final View anchor;
    /**
     * One shared instance is registered on all three views, so dispose can remove the same object
     * from each.
     */
    private final View.OnLayoutChangeListener layoutListener;
    /**
     * Posted on ACTION_DOWN. It marks a hold only if the gesture is still active, not cancelled
     * and not dragging when the timeout fires.
     */
    private final Runnable longPress;
    private final int touchSlop;
    private boolean gestureActive;
    private boolean gestureCancelled;
    private boolean dragging;
    private boolean holding;
    /**
     * Once a drag has started this stays true, so refreshPosition no longer docks the view.
     */
    private boolean userPlaced;
    /**
     * downX and downY are raw screen coordinates at touch down; startX and startY are the view's
     * own x and y at that moment, and the drag offset is added to them.
     */
    private float downX;
    private float downY;
    private float startX;
    private float startY;

    public FloatingQrController(ViewGroup viewport, View floatingView, View anchor) {
        this.viewport = viewport;
        this.floatingView = floatingView;
        this.anchor = anchor;
        touchSlop = ViewConfiguration.get(floatingView.getContext()).getScaledTouchSlop();
        layoutListener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> refreshPosition();
        longPress = () -> {
            if (gestureActive && !gestureCancelled && !dragging) {
                holding = true;
                floatingView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
        };
        viewport.addOnLayoutChangeListener(layoutListener);
        floatingView.addOnLayoutChangeListener(layoutListener);
        anchor.addOnLayoutChangeListener(layoutListener);
        floatingView.setOnTouchListener(this);
    }

    /**
     * A hidden view cancels any gesture. Until all three views have been measured (zero size),
     * positioning is skipped.
     */
    public void refreshPosition() {
        if (floatingView.getVisibility() != View.VISIBLE) {
            cancelGesture();
            return;
        }
        if (viewport.getWidth() == 0 || floatingView.getWidth() == 0 || anchor.getHeight() == 0) return;
        var viewportLocation = new int[2];
        var anchorLocation = new int[2];
        viewport.getLocationInWindow(viewportLocation);
        anchor.getLocationInWindow(anchorLocation);
        if (!userPlaced) {
            floatingView.setX(maxX());
            // Example: the viewport at window y 100, the anchor at y 400 with height 60, and the
            // floating view 40 high give 300 + 10 = 310 before clamping.
            float top = anchorLocation[1] - viewportLocation[1] + (anchor.getHeight() - floatingView.getHeight()) / 2f;
            floatingView.setY(clamp(top, minY(), maxY()));
        } else {
            floatingView.setX(clamp(floatingView.getX(), minX(), maxX()));
            floatingView.setY(clamp(floatingView.getY(), minY(), maxY()));
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                // Clears any earlier long-press callback and pressed state before the new gesture
                // starts.
                cancelGesture();
                gestureActive = true;
                gestureCancelled = false;
                dragging = false;
                holding = false;
                downX = event.getRawX();
                downY = event.getRawY();
                startX = view.getX();
                startY = view.getY();
                view.setPressed(true);
                view.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
            }
            case MotionEvent.ACTION_MOVE -> {
                if (!gestureActive || gestureCancelled) return true;
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // Squared distances avoid a square root. With a slop of 24 the threshold is 576,
                // so a move of (20, 15), giving 625, starts a drag.
                if (!dragging && deltaX * deltaX + deltaY * deltaY > touchSlop * touchSlop) {
                    dragging = true;
                    userPlaced = true;
                    view.removeCallbacks(longPress);
                    // Haptic feedback here only if the long press has not already given it.
                    if (!holding) view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    // Stops the parent from taking over the touch stream while dragging.
                    viewport.requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    view.setX(clamp(startX + deltaX, minX(), maxX()));
                    view.setY(clamp(startY + deltaY, minY(), maxY()));
                }
            }
            // A second finger cancels the gesture: later moves are ignored and ACTION_UP does not
            // click.
            case MotionEvent.ACTION_POINTER_DOWN -> {
                gestureCancelled = true;
                view.removeCallbacks(longPress);
            }
            case MotionEvent.ACTION_UP -> {
                // Read before cancelGesture clears gestureActive.
                boolean click = gestureActive && !gestureCancelled && !dragging && !holding;
                cancelGesture();
                if (click) view.performClick();
            }
            case MotionEvent.ACTION_CANCEL -> cancelGesture();
            // Every branch returns true, so this view keeps receiving the rest of the gesture.
            default -> {
                return true;
            }
        }
        return true;
    }

    public void dispose() {
        cancelGesture();
        floatingView.setOnTouchListener(null);
        viewport.removeOnLayoutChangeListener(layoutListener);
        floatingView.removeOnLayoutChangeListener(layoutListener);
        anchor.removeOnLayoutChangeListener(layoutListener);
    }

    /**
     * Leaves dragging and holding as they are; ACTION_DOWN resets them.
     */
    private void cancelGesture() {
        gestureActive = false;
        floatingView.removeCallbacks(longPress);
        floatingView.setPressed(false);
        viewport.requestDisallowInterceptTouchEvent(false);
    }

    private float minX() {
        return viewport.getPaddingLeft();
    }

    private float minY() {
        return viewport.getPaddingTop();
    }

    private float maxX() {
        // Math.max keeps the range non-empty, so a view wider than the padded space pins to the
        // left padding. Example: width 300, padding 16 on each side and a view 100 wide give 184.
        return Math.max(minX(), viewport.getWidth() - viewport.getPaddingRight() - floatingView.getWidth());
    }

    private float maxY() {
        return Math.max(minY(), viewport.getHeight() - viewport.getPaddingBottom() - floatingView.getHeight());
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
