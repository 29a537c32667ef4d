/*
 * Wraps the item_process_record_poster layout, whose root is a LinearLayout, in a binding that
 * exposes only that root and no child views. Both inflate overloads end in bind, which rejects a
 * null view and casts the rest.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.raldetra.print.R;

public final class ItemProcessRecordPosterBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    private ItemProcessRecordPosterBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemProcessRecordPosterBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemProcessRecordPosterBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent here only gives the root its layout params; the root is attached below,
        // and only when asked.
        View root = inflater.inflate(R.layout.item_process_record_poster, parent, false);
        // attachToParent true needs a non-null parent for addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemProcessRecordPosterBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // A rootView that is not a LinearLayout makes this cast throw ClassCastException.
        return new ItemProcessRecordPosterBinding((LinearLayout) rootView);
    }
}
