/*
 * Displays a non-negative money amount as two-decimal text in a TextView and animates changes to
 * it. All state lives in view tags: the cents shown, the running animator, its target,
 * and a first-value flag. setBalance counts through the values with a small vertical bob, while
 * setTodayCoins slides the old text out and the new text in. Each cancels the previous animator
 * first and ends by writing the exact target and resetting offset and alpha.
 */
package com.raldetra.print.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.raldetra.print.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public final class CoinTextAnimator {
    private static final long ROLL_DURATION_MS = 420;

    private CoinTextAnimator() {
    }

    /**
     * Rounds half-up to whole cents and clamps at zero; unparsable text, or cents that overflow an
     * int, leave the view untouched. Example: "12.345" becomes 1234.5, then 1235 cents, shown as
     * "12.35".
     */
    public static void setBalance(TextView textView, String balanceText) {
        if (textView == null || balanceText == null) {
            return;
        }

        final int targetCents;
        try {
            BigDecimal balance = new BigDecimal(balanceText);
            targetCents = Math.max(0, balance.movePointRight(2)
                    .setScale(0, RoundingMode.HALF_UP)
                    .intValueExact());
        } catch (NumberFormatException | ArithmeticException ignored) {
            return;
        }

        // A roll toward this same target is still running, so return here rather than restart it
        // from a midway value.
        Object runningTarget = textView.getTag(R.id.coin_target_cents);
        if (runningTarget instanceof Integer
                && (Integer) runningTarget == targetCents
                && textView.getTag(R.id.coin_animator) != null) {
            return;
        }

        Object displayedTag = textView.getTag(R.id.coin_displayed_cents);
        // This is the first value for this view, so it is written directly with no animation.
        if (!(displayedTag instanceof Integer)) {
            cancelRunningAnimator(textView);
            setDisplayedCents(textView, targetCents);
            textView.setTag(R.id.coin_value_initialized, true);
            return;
        }

        int startCents = (Integer) displayedTag;
        // The view already shows the target, so the only work is to stop any other animation.
        if (startCents == targetCents) {
            cancelRunningAnimator(textView);
            return;
        }

        cancelRunningAnimator(textView);
        // Passes through every intermediate cent, so going from 10.00 to 12.50 rewrites the text
        // through 1000..1250.
        ValueAnimator animator = ValueAnimator.ofInt(startCents, targetCents);
        animator.setDuration(ROLL_DURATION_MS);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            setDisplayedCents(textView, (Integer) animation.getAnimatedValue());
            float progress = animation.getAnimatedFraction();
            // Decreases move the text down and increases move it up. sin(progress·π) is 0 at both
            // ends, so with 40px text the peak offset is 7.2px.
            float direction = targetCents < startCents ? 1f : -1f;
            float lift = (float) Math.sin(progress * Math.PI) * textView.getTextSize() * 0.18f;
            textView.setTranslationY(direction * lift);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Writes the exact target, and clears the animator tag only if no newer animator
                // has replaced this one.
                setDisplayedCents(textView, targetCents);
                resetTransform(textView);
                if (textView.getTag(R.id.coin_animator) == animation) {
                    textView.setTag(R.id.coin_animator, null);
                }
            }
        });
        textView.setTag(R.id.coin_target_cents, targetCents);
        textView.setTag(R.id.coin_animator, animator);
        animator.start();
    }

    /**
     * Rounds coins to cents (2.5 becomes 250) and clamps negatives to 0. Until a value is recorded
     * the text is set directly; later changes play a two-phase roll, and an equal value leaves a
     * roll toward it alone but stops one toward another value.
     */
    public static void setTodayCoins(TextView textView, float coins) {
        if (textView == null) {
            return;
        }
        int targetCents = Math.max(0, Math.round(coins * 100f));
        Object initialized = textView.getTag(R.id.coin_value_initialized);
        Object displayedTag = textView.getTag(R.id.coin_displayed_cents);
        if (!(initialized instanceof Boolean)
                || !(Boolean) initialized
                || !(displayedTag instanceof Integer)) {
            cancelRunningAnimator(textView);
            setDisplayedCents(textView, targetCents);
            textView.setTag(R.id.coin_value_initialized, true);
            return;
        }

        int displayedCents = (Integer) displayedTag;
        if (targetCents == displayedCents) {
            // A roll toward another value has not reached its midpoint yet, so it is stopped
            // rather than left to write that superseded value.
            if (!Integer.valueOf(targetCents).equals(textView.getTag(R.id.coin_target_cents))) {
                cancelRunningAnimator(textView);
            }
            return;
        }

        cancelRunningAnimator(textView);
        // On an increase the old text exits upward and the new text enters from below; a decrease
        // does the reverse.
        float direction = targetCents < displayedCents ? -1f : 1f;
        // Before layout the height is 0, so 1.15 times the text size is used instead.
        float travel = Math.max(textView.getHeight(), textView.getTextSize() * 1.15f);
        // A mutable one-element flag lets the lambda write the new text exactly once, on the first
        // frame at or past the midpoint.
        boolean[] swapped = {false};
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ROLL_DURATION_MS);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            if (progress < 0.5f) {
                float phase = progress / 0.5f;
                textView.setTranslationY(-direction * travel * phase);
                textView.setAlpha(1f - phase);
                return;
            }
            if (!swapped[0]) {
                swapped[0] = true;
                setDisplayedCents(textView, targetCents);
            }
            float phase = (progress - 0.5f) / 0.5f;
            textView.setTranslationY(direction * travel * (1f - phase));
            textView.setAlpha(phase);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setDisplayedCents(textView, targetCents);
                resetTransform(textView);
                if (textView.getTag(R.id.coin_animator) == animation) {
                    textView.setTag(R.id.coin_animator, null);
                }
            }
        });
        textView.setTag(R.id.coin_target_cents, targetCents);
        textView.setTag(R.id.coin_animator, animator);
        animator.start();
    }

    /**
     * Keeps the text and the recorded cents in step; Locale.CHINA fixes a dot as the decimal
     * separator.
     */
    private static void setDisplayedCents(TextView textView, int cents) {
        textView.setText(String.format(Locale.CHINA, "%.2f", cents / 100d));
        textView.setTag(R.id.coin_displayed_cents, cents);
    }

    /**
     * Listeners are removed first so the cancelled animator's end callback cannot write a stale
     * target or clear its replacement's tag. Tags and transform are reset even when nothing was
     * running.
     */
    private static void cancelRunningAnimator(TextView textView) {
        Object previous = textView.getTag(R.id.coin_animator);
        if (previous instanceof Animator) {
            Animator running = (Animator) previous;
            running.removeAllListeners();
            if (running instanceof ValueAnimator) {
                ((ValueAnimator) running).removeAllUpdateListeners();
            }
            running.cancel();
        }
        textView.setTag(R.id.coin_animator, null);
        textView.setTag(R.id.coin_target_cents, null);
        resetTransform(textView);
    }

    private static void resetTransform(TextView textView) {
        textView.setTranslationY(0f);
        textView.setAlpha(1f);
    }
}
