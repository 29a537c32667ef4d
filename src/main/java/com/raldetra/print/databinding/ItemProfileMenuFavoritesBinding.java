/*
 * Wraps the item_profile_menu_favorites layout in a binding that exposes only its LinearLayout
 * root, with no child views. Both inflate overloads finish in bind, which throws on a null view
 * and otherwise casts it to LinearLayout.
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

public final class ItemProfileMenuFavoritesBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    private ItemProfileMenuFavoritesBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemProfileMenuFavoritesBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemProfileMenuFavoritesBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached: the parent only supplies layout params, and attaching happens below
        // if requested.
        View root = inflater.inflate(R.layout.item_profile_menu_favorites, parent, false);
        // Requires a non-null parent whenever attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemProfileMenuFavoritesBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // The cast throws ClassCastException if rootView is not a LinearLayout.
        return new ItemProfileMenuFavoritesBinding((LinearLayout) rootView);
    }
}
