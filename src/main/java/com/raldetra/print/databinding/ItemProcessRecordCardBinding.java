/*
 * Binds the item_process_record_card layout to a LinearLayout root and two TextViews for the
 * record status and title. Both inflate overloads inflate the layout and hand its root to bind,
 * which can also be called directly on an existing view. bind requires both children to be present
 * and throws a NullPointerException naming the first missing ID, so any instance it returns holds
 * non-null fields.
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

public final class ItemProcessRecordCardBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView textRecordStatus;

    @NonNull
    public final TextView textRecordTitle;

    private ItemProcessRecordCardBinding(@NonNull LinearLayout rootView,
            @NonNull TextView textRecordStatus, @NonNull TextView textRecordTitle) {
        this.rootView = rootView;
        this.textRecordStatus = textRecordStatus;
        this.textRecordTitle = textRecordTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemProcessRecordCardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemProcessRecordCardBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the inflater can build layout params from it; the root is
        // not attached here, so bind gets the layout's root and not the parent.
        View root = inflater.inflate(R.layout.item_process_record_card, parent, false);
        // A true attachToParent requires a non-null parent, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemProcessRecordCardBinding bind(@NonNull View rootView) {
        // Leaves the block with the ID of the first missing view.
        int id;
        missingId: {
            // The checks run in this order, so when neither child exists the error names
            // text_record_status, not text_record_title.
            id = R.id.text_record_status;
            TextView textRecordStatus = ViewBindings.findChildViewById(rootView, id);
            if (textRecordStatus == null) {
                break missingId;
            }

            id = R.id.text_record_title;
            TextView textRecordTitle = ViewBindings.findChildViewById(rootView, id);
            if (textRecordTitle == null) {
                break missingId;
            }

            // The cast throws ClassCastException if rootView is not a LinearLayout.
            return new ItemProcessRecordCardBinding((LinearLayout) rootView, textRecordStatus,
                    textRecordTitle);
        }
        // The message uses the full resource name, such as package:id/text_record_title, not the
        // raw int.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
