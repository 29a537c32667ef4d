/*
 * Picks a withdrawal amount from an ordered anchor list using a caller-supplied availability test,
 * wrapping around the list from the requested position.
 */
package com.raldetra.print.data;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.function.IntPredicate;

public final class WithdrawSelection {
    private WithdrawSelection() {}

    /**
     * Selects the requested tier when available. Otherwise, returns the next available
     * tier after it cyclically; if none is available, returns the first anchor.
     * An empty anchor list yields 30.
     */
    public static int choose(@NonNull List<Integer> anchors, int requestedAmount,
                             @NonNull IntPredicate available) {
        if (anchors.isEmpty()) return 30;
        int start = anchors.indexOf(requestedAmount);
        // An unknown request starts at the first anchor. Example: anchors [10, 30, 50], request 50
        // unavailable, 10 available gives 10.
        if (start < 0) start = 0;
        for (int offset = 0; offset < anchors.size(); offset++) {
            int candidate = anchors.get((start + offset) % anchors.size());
            if (available.test(candidate)) {
                return candidate;
            }
        }
        return anchors.get(0);
    }
}
