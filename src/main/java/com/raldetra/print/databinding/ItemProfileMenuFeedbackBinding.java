/*
 * Wraps the item_profile_menu_feedback layout in a binding that holds only its LinearLayout root,
 * with no child views. Both inflate overloads pass the inflated root to bind, which throws on null
 * and casts the view to LinearLayout.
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

public final class ItemProfileMenuFeedbackBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    private ItemProfileMenuFeedbackBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemProfileMenuFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemProfileMenuFeedbackBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent gives the root its layout params without attaching it; attaching is
        // handled below.
        View root = inflater.inflate(R.layout.item_profile_menu_feedback, parent, false);
        // When attachToParent is true, parent must be non-null for addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemProfileMenuFeedbackBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Throws ClassCastException if rootView is some type other than LinearLayout.
        return new ItemProfileMenuFeedbackBinding((LinearLayout) rootView);
    }
}
