/*
 * Binds the item_process_record_barcode layout to typed fields: a LinearLayout root and two
 * TextViews for the record status and title. Callers either inflate the layout through one of the
 * inflate overloads, which both end in bind, or pass an already inflated view to bind. bind looks
 * up each required child by ID and throws a NullPointerException naming the first absent ID, so a
 * constructed instance always holds non-null views.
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

public final class ItemProcessRecordBarcodeBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView textRecordStatus;

    @NonNull
    public final TextView textRecordTitle;

    private ItemProcessRecordBarcodeBinding(@NonNull LinearLayout rootView,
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
    public static ItemProcessRecordBarcodeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemProcessRecordBarcodeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToParent false, so the parent only supplies layout params; attaching
        // is done below, so bind always receives the layout's own root.
        View root = inflater.inflate(R.layout.item_process_record_barcode, parent, false);
        // When attachToParent is true, parent must be non-null, because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemProcessRecordBarcodeBinding bind(@NonNull View rootView) {
        // Leaves the block with the ID of the first missing view.
        int id;
        missingId: {
            // Status is looked up before title, so if both are missing, id still holds
            // text_record_status at the break and the message names that ID.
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

            // rootView must be a LinearLayout; any other View type makes this cast throw
            // ClassCastException.
            return new ItemProcessRecordBarcodeBinding((LinearLayout) rootView, textRecordStatus,
                    textRecordTitle);
        }
        // getResourceName turns the int ID into its full package:id/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
