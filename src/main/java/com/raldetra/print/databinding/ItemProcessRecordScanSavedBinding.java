/*
 * Binds the item_process_record_scan_saved layout to a LinearLayout root and two TextViews, one
 * for the record status and one for the title. Either inflate overload inflates the layout and
 * passes the root to bind; bind can also wrap an already inflated view. bind requires both
 * TextViews to exist and throws a NullPointerException naming the first absent ID, so a returned
 * binding always has non-null fields.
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

public final class ItemProcessRecordScanSavedBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView textRecordStatus;

    @NonNull
    public final TextView textRecordTitle;

    private ItemProcessRecordScanSavedBinding(@NonNull LinearLayout rootView,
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
    public static ItemProcessRecordScanSavedBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemProcessRecordScanSavedBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is used only to give the root its layout params; attaching is left to the
        // step below so that bind receives the layout's root.
        View root = inflater.inflate(R.layout.item_process_record_scan_saved, parent, false);
        // With attachToParent true, parent must be non-null because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemProcessRecordScanSavedBinding bind(@NonNull View rootView) {
        // Leaves the block with the ID of the first missing view.
        int id;
        missingId: {
            // The lookup order matters for the message: with both views missing, id is still
            // text_record_status at the break, so that is the ID reported.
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

            // rootView must be a LinearLayout, otherwise this cast throws ClassCastException.
            return new ItemProcessRecordScanSavedBinding((LinearLayout) rootView, textRecordStatus,
                    textRecordTitle);
        }
        // getResourceName gives the package:id/entry form of the missing ID for the exception
        // text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
