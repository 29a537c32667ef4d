/*
 * Wraps the item_profile_menu_export layout in a binding that holds only its LinearLayout root,
 * with no child views. Both inflate overloads route through bind, which rejects a null view and
 * casts the rest to LinearLayout.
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

public final class ItemProfileMenuExportBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    private ItemProfileMenuExportBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemProfileMenuExportBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemProfileMenuExportBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is given only so the root gets layout params from it; attaching is done below
        // when requested.
        View root = inflater.inflate(R.layout.item_profile_menu_export, parent, false);
        // parent must be non-null when attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemProfileMenuExportBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // A rootView of any other View type makes this cast throw ClassCastException.
        return new ItemProfileMenuExportBinding((LinearLayout) rootView);
    }
}
