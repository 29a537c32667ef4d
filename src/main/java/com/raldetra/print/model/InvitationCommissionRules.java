/*
 * Turns the first-level and second-level commission rates in a JSON object into percentage text,
 * in that order. A rate that is missing, unparsable or outside 0 to 1 is left out silently, so the
 * list holds zero, one or two entries.
 */
package com.raldetra.print.model;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public final class InvitationCommissionRules {
    private InvitationCommissionRules() { }

    public static List<String> descriptions(JsonObject data) {
        List<String> result = new ArrayList<>();
        add(result, data, "commission_sharing_ratio", "一级享受直邀用户收益的");
        add(result, data, "second_commission_rate", "二级享受间推用户收益的");
        return result;
    }

    private static void add(List<String> result, JsonObject data, String key, String prefix) {
        try {
            BigDecimal rate = new BigDecimal(data.get(key).getAsString());
            // Both ends are inclusive. "0.125" becomes "12.5%", "0.10" becomes "10%", and "1"
            // becomes "100%".
            if (rate.signum() >= 0 && rate.compareTo(BigDecimal.ONE) <= 0) {
                result.add(prefix + rate.movePointRight(2).stripTrailingZeros().toPlainString() + "%");
            }
        } catch (RuntimeException ignored) {
        }
    }
}
