/*
 * Binds the item_stats_ring_breath layout to its LinearLayout root and one TextView,
 * textRingValue. Both inflate overloads inflate the layout and hand the root to bind, which can
 * also be used on a view inflated elsewhere. bind resolves the TextView by ID and throws a
 * NullPointerException with that ID's resource name if it is missing, so every returned binding
 * has non-null fields.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldetra.print.R;

public final class ItemStatsRingBreathBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView textRingValue;

    private ItemStatsRingBreathBinding(@NonNull LinearLayout rootView,
            @NonNull TextView textRingValue) {
        this.rootView = rootView;
        this.textRingValue = textRingValue;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemStatsRingBreathBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemStatsRingBreathBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching, so the parent only lends layout params and bind sees the
        // layout's own root.
        View root = inflater.inflate(R.layout.item_stats_ring_breath, parent, false);
        // A true attachToParent requires a non-null parent, since addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemStatsRingBreathBinding bind(@NonNull View rootView) {
        int id = R.id.text_ring_value;
        // Looks under rootView for the child with this ID and returns null if none is found.
        TextView textRingValue = ViewBindings.findChildViewById(rootView, id);
        if (textRingValue == null) {
            // getResourceName turns the int ID into package:id/text_ring_value form for the error
            // message.
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // Throws ClassCastException if rootView is not a LinearLayout.
        return new ItemStatsRingBreathBinding((LinearLayout) rootView, textRingValue);
    }
}
