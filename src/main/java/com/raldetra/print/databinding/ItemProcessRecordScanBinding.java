/*
 * Binds the item_process_record_scan layout to typed fields: a LinearLayout root plus status and
 * title TextViews. The inflate overloads inflate the layout and pass its root to bind, and bind
 * can also be used on a view inflated elsewhere. bind resolves both children by ID before building
 * the object and throws a NullPointerException with the first missing ID, so the public fields are
 * never null once constructed.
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

public final class ItemProcessRecordScanBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView textRecordStatus;

    @NonNull
    public final TextView textRecordTitle;

    private ItemProcessRecordScanBinding(@NonNull LinearLayout rootView,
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
    public static ItemProcessRecordScanBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemProcessRecordScanBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so the parent only contributes layout params and bind sees the
        // layout's root, not the parent.
        View root = inflater.inflate(R.layout.item_process_record_scan, parent, false);
        // If attachToParent is true, parent must not be null, because addView is then called on
        // it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemProcessRecordScanBinding bind(@NonNull View rootView) {
        // Leaves the block with the ID of the first missing view.
        int id;
        missingId: {
            // Status is checked first: if both views are absent, the break leaves id at
            // text_record_status and the error names it.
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

            // Throws ClassCastException when rootView is some View type other than LinearLayout.
            return new ItemProcessRecordScanBinding((LinearLayout) rootView, textRecordStatus,
                    textRecordTitle);
        }
        // Converts the int ID to its full package:id/entry resource name so the message is
        // readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
