/*
 * Builds display strings from a Gson JsonObject of activity perk settings. promotions gives short
 * labels, but only when activity_perk_enabled is true. benefits gives lines with a label, amount
 * and description, plus an optional daily lucky-bag line. Amounts are parsed as BigDecimal from
 * their string form, and each read is wrapped so that a missing or malformed field drops only its
 * own entry.
 */
package com.raldetra.print.model;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public final class ActivityPerkConfig {
    private ActivityPerkConfig() {
    }

    /**
     * An empty list comes back when data is null or the master switch is missing, false or not a
     * boolean. Otherwise the labels keep a fixed order: register, daily bag, invite, continuous
     * login.
     */
    public static List<String> promotions(JsonObject data) {
        List<String> labels = new ArrayList<>();
        if (data == null) {
            return labels;
        }
        try {
            if (!data.has("activity_perk_enabled") || !data.get("activity_perk_enabled").getAsBoolean()) {
                return labels;
            }
        } catch (RuntimeException exception) {
            return labels;
        }
        if (positive(data, "register_money")) {
            labels.add("登录现金相送");
        }
        try {
            // The daily bag label needs both the enabled flag and a positive minimum amount.
            if (data.has("daily_bag_enabled")
                    && data.get("daily_bag_enabled").getAsBoolean()
                    && positive(data, "daily_bag_min_money")) {
                labels.add("每日福袋领现金");
            }
        } catch (RuntimeException ignored) {
        }
        if (positive(data, "invite_money")) {
            labels.add("邀请好友领现金");
        }
        if (positive(data, "continue_login_money")) {
            labels.add("连续登录领现金");
        }
        return labels;
    }

    /**
     * A missing key makes data.get return null, and the exception this causes is caught, so the
     * result is false. "0.00" gives signum 0, so false, and "abc" fails to parse, so false.
     */
    private static boolean positive(JsonObject data, String key) {
        try {
            return new BigDecimal(data.get(key).getAsString()).signum() > 0;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Unlike promotions, this ignores the master switch. A null data makes each read throw, and
     * each throw is caught, so the result is an empty list.
     */
    public static List<String> benefits(JsonObject data) {
        List<String> items = new ArrayList<>();
        String[] keys = {"register", "invite", "continue_login"};
        String[] labels = {"新人奖励", "邀请奖励", "连续登录奖励"};
        for (int i = 0; i < keys.length; i++) {
            try {
                BigDecimal money = new BigDecimal(data.get(keys[i] + "_money").getAsString());
                if (money.signum() <= 0) {
                    continue;
                }
                String description = data.has(keys[i] + "_description")
                        && !data.get(keys[i] + "_description").isJsonNull()
                        ? data.get(keys[i] + "_description").getAsString().trim() : "";
                if (!description.isEmpty()) {
                    // Added only when the amount is positive and the trimmed description is not
                    // empty. stripTrailingZeros with toPlainString turns "10.00" into "10" and
                    // "5.50" into "5.5".
                    items.add(labels[i] + " "
                            + money.stripTrailingZeros().toPlainString()
                            + "元\n" + description);
                }
            } catch (RuntimeException ignored) {
            }
        }
        try {
            if (data.has("daily_bag_enabled") && data.get("daily_bag_enabled").getAsBoolean()) {
                // Minimum and maximum are shown exactly as stored. A missing minimum, maximum or
                // ad count drops the whole line, and the period suffix appears only when
                // daily_bag_period_days is present and not null.
                items.add("每日幸运福袋 "
                        + data.get("daily_bag_min_money").getAsString()
                    + "～" + data.get("daily_bag_max_money").getAsString() + "元"
                    + "\n每天看满" + data.get("daily_bag_ad_count").getAsInt()
                    + "条广告，可开奖一次"
                        + (data.has("daily_bag_period_days") && !data.get("daily_bag_period_days").isJsonNull()
                            ? "（注册起" + data.get("daily_bag_period_days").getAsInt() + "天内）" : ""));
            }
        } catch (RuntimeException ignored) {
        }
        return items;
    }
}
