/*
 * Wraps the item_profile_menu_goal layout in a binding that exposes only its LinearLayout root,
 * with no child views. The inflate overloads both end in bind, which rejects a null view and casts
 * the rest to LinearLayout.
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

public final class ItemProfileMenuGoalBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    private ItemProfileMenuGoalBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemProfileMenuGoalBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemProfileMenuGoalBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only provides layout params here; the root is attached below only on request.
        View root = inflater.inflate(R.layout.item_profile_menu_goal, parent, false);
        // attachToParent true requires a non-null parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemProfileMenuGoalBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // A rootView that is not a LinearLayout makes this cast throw ClassCastException.
        return new ItemProfileMenuGoalBinding((LinearLayout) rootView);
    }
}
