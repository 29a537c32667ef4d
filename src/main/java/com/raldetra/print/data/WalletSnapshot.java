/*
 * Parses one wallet JSON object into immutable amount strings and flags, then answers withdrawal
 * questions from them. Each amount passes through amount(), giving a plain two-decimal string
 * truncated toward zero, so canWithdraw and displayMoneyAfter can safely reparse it with
 * BigDecimal. The per-amount counters stay as raw JSON objects keyed by the cent value as a
 * string. A non-numeric amount, or an estimate_synced_time that is not a whole number, makes the
 * constructor throw NumberFormatException instead of falling back.
 */
package com.raldetra.print.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class WalletSnapshot {
    public final String settledMoney;
    public final String withdrawableMoney;
    public final String displayMoney;
    public final String todayEstimatedMoney;
    public final boolean instantEnabled;
    public final boolean estimateAvailable;
    public final long syncedTime;
    public final String withdrawChannel;
    public final String pendingState;
    public final String packageInfo;
    public final boolean pending;
    private final boolean hasServerDisplayMoney;
    private final JsonObject usedCounts;
    private final JsonObject completedCounts;

    public WalletSnapshot(@NonNull JsonObject data) {
        withdrawChannel = read(data, "withdraw_channel", "");
        usedCounts = data.has("withdraw_counts") && data.get("withdraw_counts").isJsonObject()
                ? data.getAsJsonObject("withdraw_counts") : null;
        completedCounts = data.has("withdraw_success_counts") && data.get("withdraw_success_counts").isJsonObject()
                ? data.getAsJsonObject("withdraw_success_counts") : null;
        // money keeps its sign; only the amounts built with clampNegative true are floored at
        // zero.
        settledMoney = amount(read(data, "money", "0"), false);
        JsonObject pendingWithdraw = data.has("pending_withdraw") && data.get("pending_withdraw").isJsonObject()
                ? data.getAsJsonObject("pending_withdraw") : new JsonObject();
        // state takes precedence over wechat_state; when both are absent the result is an empty
        // string, which canConfirmReceipt accepts.
        pendingState = read(pendingWithdraw, "state", read(pendingWithdraw, "wechat_state", ""));
        boolean settled = "1".equals(pendingState) || "3".equals(pendingState)
                || "SUCCESS".equals(pendingState) || "FAIL".equals(pendingState) || "CANCELLED".equals(pendingState);
        // The server's pending flag is overridden to false once the state is any of the five
        // values counted as settled above.
        pending = flag(data, "withdraw_pending") && !settled;
        withdrawableMoney = amount(read(data, "withdrawable_money", settledMoney), true);
        hasServerDisplayMoney = data.has("display_money") && !data.get("display_money").isJsonNull();
        // Example: money 5.00 and withdrawable_money 3.20 give a fallback of 5.00, used only while
        // pending.
        String pendingFallback = new BigDecimal(settledMoney)
                .max(new BigDecimal(withdrawableMoney)).toPlainString();
        // Preference order is display_money, then local_display_money, then the pending fallback
        // or the withdrawable amount.
        displayMoney = amount(read(data, "display_money", read(data, "local_display_money",
                pending ? pendingFallback : withdrawableMoney)), true);
        todayEstimatedMoney = amount(read(data, "today_estimated_money",
                read(data, "today_money", "0")), true);
        instantEnabled = flag(data, "instant_enabled");
        estimateAvailable = flag(data, "estimate_available");
        syncedTime = Long.parseLong(read(data, "estimate_synced_time", "0"));
        packageInfo = read(pendingWithdraw, "wechat_package_info", "");
    }

    /**
     * True only while pending on the "wechat" channel with package info present and the state
     * empty or one of the three listed waiting values.
     */
    public boolean canConfirmReceipt() {
        return pending && "wechat".equals(withdrawChannel) && !packageInfo.isEmpty()
                && (pendingState.isEmpty() || "0".equals(pendingState) || "2".equals(pendingState)
                || "WAIT_USER_CONFIRM".equals(pendingState));
    }

    /**
     * Without a server-supplied display_money, a pending withdrawal keeps the previous
     * snapshot's display amount as a floor when the channels match.
     */
    public String displayMoneyAfter(@Nullable WalletSnapshot previous) {
        if (hasServerDisplayMoney) return displayMoney;
        if (!pending || previous == null) return displayMoney;
        // An empty previous channel is treated as a match.
        boolean sameChannel = previous.withdrawChannel.isEmpty()
                || withdrawChannel.equals(previous.withdrawChannel);
        if (!sameChannel) return displayMoney;
        // Example: previous display 8.50 and settled 6.00 give 8.50; the result is truncated to
        // two places again.
        String floor = new BigDecimal(previous.displayMoney)
                .max(new BigDecimal(settledMoney)).toPlainString();
        return amount(floor, true);
    }

    public boolean canWithdraw(int amountCents) {
        if (amountCents <= 0 || pending) return false;
        // Moving the point two places compares in cents exactly: "12.34" becomes 1234, so a
        // request of 1234 passes and 1235 fails.
        BigDecimal cents = new BigDecimal(withdrawableMoney).movePointRight(2);
        return cents.compareTo(new BigDecimal(amountCents)) >= 0;
    }

    public int usedCount(int amountCents, int fallback) {
        return count(usedCounts, amountCents, fallback);
    }

    public int completedCount(int amountCents, int fallback) {
        return count(completedCounts, amountCents, fallback);
    }

    public boolean completedTier(int amountCents, int maxCount) {
        return completedCount(amountCents, 0) >= maxCount;
    }

    public int remainingCount(int amountCents, int totalCount) {
        return Math.max(0, totalCount - usedCount(amountCents, 0));
    }

    public int awaitingCount(int amountCents) {
        // Counts withdrawals used but not yet completed, never below zero; 3 used and 1 completed
        // give 2.
        return Math.max(0, usedCount(amountCents, 0) - completedCount(amountCents, 0));
    }

    private static int count(@Nullable JsonObject counts, int amountCents, int fallback) {
        if (counts == null) return fallback;
        // With the counts object present, a missing amount key yields 0, not the fallback; the
        // fallback applies only when the whole object was absent. Stored negatives read as 0.
        return counts.has(String.valueOf(amountCents))
                ? Math.max(0, counts.get(String.valueOf(amountCents)).getAsInt()) : 0;
    }

    private static String read(@NonNull JsonObject data, String key, String fallback) {
        return data.has(key) && !data.get(key).isJsonNull() ? data.get(key).getAsString() : fallback;
    }

    private static boolean flag(@NonNull JsonObject data, String key) {
        String value = read(data, key, "false");
        // Accepts "true" in any letter case or "1"; anything else, including an absent key, is
        // false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    private static String amount(String value, boolean clampNegative) {
        BigDecimal amount = new BigDecimal(value);
        if (clampNegative && amount.signum() < 0) amount = BigDecimal.ZERO;
        // RoundingMode.DOWN truncates toward zero: "1.239" becomes "1.23" and "-1.239" becomes
        // "-1.23".
        return amount.setScale(2, RoundingMode.DOWN).toPlainString();
    }
}
