/*
 * Turns a shown ad's eCPM into a reward amount, reports it through AdReporter, and credits the
 * amount the upload callback returns. calculate derives the raw, displayed and perk amounts.
 * complete and report both upload, then recheck the account and call TodayAdRecords.credit inside
 * the callback before crediting locally. complete also shows an income dialog on the UI thread and
 * calls the caller's callback only after that dialog. Local crediting and later steps use the
 * callback's confirmed amount, not the computed one.
 */
package com.raldetra.print.ads;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.raldetra.print.UserDataManager;
import com.raldetra.print.util.IncomeDialogHelper;
import com.raldetra.print.util.TodayAdRecords;
import com.raldetra.print.util.TodayCoinManager;
import com.windmill.sdk.models.AdInfo;

import java.util.Locale;

public final class AdIncomeManager {
    private AdIncomeManager() {
    }

    public interface IncomeCallback {
        void onIncomeConfirmed(String amount);
    }

    /**
     * Holds the computed amounts. accountKey is the account key read when calculate ran.
     */
    public static final class IncomeResult {
        public final String accountKey;
        public final String rawAmount;
        public final String displayAmount;
        public final String perkAmount;
        public final double totalScore;

        private IncomeResult(String accountKey, String rawAmount, String displayAmount, String perkAmount, double totalScore) {
            this.accountKey = accountKey;
            this.rawAmount = rawAmount;
            this.displayAmount = displayAmount;
            this.perkAmount = perkAmount;
            this.totalScore = totalScore;
        }
    }

    /**
     * A null adInfo is passed on as an empty eCPM string.
     */
    public static IncomeResult calculate(Activity activity, AdInfo adInfo, String adType, int allowPerk, String allowPerkMoney) {
        String rawAmount = AdReporter.calculateReward(activity, adInfo == null ? "" : adInfo.geteCPM());
        float baseAmount = parseAmount(rawAmount);
        // adType is converted with getAdTypeByType, so callers pass the numeric TYPE_ coding, for
        // example "1", which becomes "adjl".
        float finalAmount = TodayCoinManager.calculateFinalAmountWithPerk(activity, AdConstants.getAdTypeByType(adType), baseAmount, allowPerk, allowPerkMoney);
        // Example: raw "0.5" and a final 0.75 give display "0.75" and perk "0.75". A final of 0.5
        // gives perk "0.00". A final of 0 falls back to the raw string.
        String displayAmount = finalAmount > 0 ? String.format(Locale.US, "%.2f", finalAmount) : rawAmount;
        String perkAmount = finalAmount > baseAmount ? String.format(Locale.US, "%.2f", finalAmount) : "0.00";
        double totalScore = AdReporter.calculateTotalScore(adInfo == null ? "" : adInfo.geteCPM());
        return new IncomeResult(TodayCoinManager.getCurrentAccountKey(activity), rawAmount, displayAmount, perkAmount, totalScore);
    }

    /**
     * Returns silently, with no callback, when the activity is unusable, adInfo is null or the
     * account check fails. The check runs again in each callback, so an account change while the
     * upload or dialog is pending stops the later steps.
     */
    public static void complete(Activity activity, AdInfo adInfo, String adType, String memo, String eventId, int allowPerk, String allowPerkMoney, IncomeCallback callback) {
        if (!canUse(activity) || adInfo == null) return;
        if (!AdReporter.canAccountEvent(activity, eventId)) return;
        IncomeResult result = calculate(activity, adInfo, adType, allowPerk, allowPerkMoney);
        AdReporter.uploadAdInfo(activity, adInfo, adType, result.displayAmount, result.totalScore, memo, result.perkAmount, eventId, (uploadedEventId, confirmed) -> {
            if (!AdReporter.canAccountEvent(activity, uploadedEventId)) return;
            // When credit returns false, nothing is added locally, no dialog appears and the
            // callback is never called.
            if (!TodayAdRecords.credit(activity, uploadedEventId, confirmed)) return;
            addLocalIncome(activity, result.accountKey, confirmed, null);
            // The callback runs after the dialog confirms, or at once if no dialog could be shown.
            showIncomeDialog(activity, confirmed, () -> {
                if (!AdReporter.canAccountEvent(activity, uploadedEventId)) return;
                if (callback != null) callback.onIncomeConfirmed(confirmed);
            });
        });
    }

    /**
     * Unlike complete, this does no activity or null check, shows no dialog, and returns the
     * computed result rather than the confirmed amount.
     */
    public static IncomeResult report(Activity activity, AdInfo adInfo, String adType, String memo, String eventId, int allowPerk, String allowPerkMoney) {
        IncomeResult result = calculate(activity, adInfo, adType, allowPerk, allowPerkMoney);
        AdReporter.uploadAdInfo(activity, adInfo, adType, result.displayAmount, result.totalScore, memo, result.perkAmount, eventId, (uploadedEventId, confirmed) -> {
            if (AdReporter.canAccountEvent(activity, uploadedEventId) && TodayAdRecords.credit(activity, uploadedEventId, confirmed)) {
                addLocalIncome(activity, result.accountKey, confirmed, null);
            }
        });
        return result;
    }

    public static void addLocalIncome(Context context, String amount, IncomeCallback callback) {
        new UserDataManager(context);
        addLocalIncome(context, TodayCoinManager.getCurrentAccountKey(context), amount, callback);
    }

    /**
     * accountKey must not be null. Today's coins are added for any account, but the persistent
     * income record and the callback happen only when the user is logged in and the key is still
     * the current account. A blank amount becomes "0.00" and a non-numeric one counts as 0.
     */
    public static void addLocalIncome(Context context, String accountKey, String amount, IncomeCallback callback) {
        String safeAmount = safeAmount(amount);
        TodayCoinManager.addTodayCoins(context, accountKey, parseAmount(safeAmount));
        UserDataManager userDataManager = new UserDataManager(context);
        if (!userDataManager.isLoggedIn() || !accountKey.equals(TodayCoinManager.getCurrentAccountKey(context))) return;
        com.raldetra.print.util.AdIncomeManager adIncomeManager = new com.raldetra.print.util.AdIncomeManager(context);
        adIncomeManager.recordAdIncome("广告收益", parseAmount(safeAmount));
        if (callback != null) {
            callback.onIncomeConfirmed(safeAmount);
        }
    }

    /**
     * The activity is checked again inside the runnable because it may finish before the queued
     * work runs.
     */
    public static void showIncomeDialog(Activity activity, String amount, Runnable onConfirmed) {
        if (!canUse(activity)) return;
        activity.runOnUiThread(() -> {
            if (!canUse(activity)) return;
            // When show returns true, the dialog takes over onConfirmed. For a
            // non-FragmentActivity, or when show fails, onConfirmed runs at once.
            if (activity instanceof FragmentActivity && IncomeDialogHelper.show(((FragmentActivity) activity).getSupportFragmentManager(), safeAmount(amount), onConfirmed)) return;
            if (onConfirmed != null) onConfirmed.run();
        });
    }

    private static boolean canUse(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Any parse failure, including null, which throws NullPointerException, yields 0f.
     */
    private static float parseAmount(String amount) {
        try {
            return Float.parseFloat(amount);
        } catch (RuntimeException e) {
            return 0f;
        }
    }

    private static String safeAmount(String amount) {
        return amount == null || amount.trim().isEmpty() ? "0.00" : amount.trim();
    }
}
