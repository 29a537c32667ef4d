/*
 * Shows at most one income dialog fragment per FragmentManager under a fixed tag, and reports
 * whether it was shown.
 */
package com.raldetra.print.util;

import androidx.fragment.app.FragmentManager;

import com.raldetra.print.fragment.IncomeDiaFragment;

public final class IncomeDialogHelper {
    private static final String TAG = "IncomeDialogHelper";

    private IncomeDialogHelper() {
    }

    public static boolean show(FragmentManager fragmentManager, String amountWithoutUnit, Runnable onDismiss) {
        // A DialogFragment shown after state is saved would throw, so false is returned instead.
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return false;
        }
        if (fragmentManager.findFragmentByTag(TAG) != null) {
            return false;
        }

        // Null becomes "元", "12.50 " becomes "12.50元", and text already ending in 元 is unchanged.
        String normalized = amountWithoutUnit == null ? "" : amountWithoutUnit.trim();
        if (!normalized.endsWith("元")) {
            normalized += "元";
        }

        IncomeDiaFragment fragment = IncomeDiaFragment.newInstance(normalized);
        fragment.setOnDismissListener(onDismiss);
        // showNow adds the dialog at once, so a second call finds it by its tag.
        fragment.showNow(fragmentManager, TAG);
        return true;
    }
}
