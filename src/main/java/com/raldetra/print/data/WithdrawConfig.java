/*
 * Turns two parallel comma-separated strings, optionally wrapped in brackets and with quoted
 * tokens, into a list of amount-in-cents and count options paired by index, keeping the first
 * occurrence of each amount and the input order.
 */
package com.raldetra.print.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parses paired amount and count lists into withdrawal options, skipping invalid,
 * non-positive and duplicate amounts.
 */
public final class WithdrawConfig {
    public static final class Option {
        public final int cents;
        public final int count;

        private Option(int cents, int count) {
            this.cents = cents;
            this.count = count;
        }
    }

    private WithdrawConfig() {}

    @NonNull
    public static List<Option> parse(@Nullable String amounts, @Nullable String counts) {
        String[] rawAmounts = tokens(amounts);
        String[] rawCounts = tokens(counts);
        List<Option> options = new ArrayList<>();
        Set<Integer> amountCents = new HashSet<>();
        // Pairing stops at the shorter list, so extra entries in the longer one are dropped.
        for (int index = 0; index < Math.min(rawAmounts.length, rawCounts.length); index++) {
            try {
                // Rounds half-up to whole cents: "0.305" becomes 31 and "1" becomes 100; a result
                // outside int range throws ArithmeticException and the entry is skipped.
                int cents = new BigDecimal(rawAmounts[index])
                        .multiply(BigDecimal.valueOf(100))
                        .setScale(0, RoundingMode.HALF_UP)
                        .intValueExact();
                int count = Integer.parseInt(rawCounts[index]);
                // The add call comes last, so an entry rejected for its amount or count never
                // reserves the cent value; a later duplicate amount is refused.
                if (cents > 0 && count >= 0 && amountCents.add(cents)) {
                    options.add(new Option(cents, count));
                }
            } catch (NumberFormatException | ArithmeticException ignored) {
                // Unparsable or out-of-range entries are skipped.
            }
        }
        return options;
    }

    @NonNull
    private static String[] tokens(@Nullable String value) {
        // Null or blank input gives no tokens, so parse returns an empty list.
        if (value == null || value.trim().isEmpty()) return new String[0];
        String trimmed = value.trim();
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            trimmed = trimmed.substring(1, trimmed.length() - 1);
        }
        // The -1 limit keeps trailing empty tokens; they fail parsing later but still hold their
        // positions, so index pairing with the other list is unchanged.
        String[] parts = trimmed.split(",", -1);
        for (int index = 0; index < parts.length; index++) {
            parts[index] = parts[index].trim().replace("\"", "");
        }
        return parts;
    }
}
