/*
 * Gives typed access to the dashboard layout. It holds three plain views and three included
 * sub-layouts, and each sub-layout is wrapped in its own binding by passing the found sub-root to
 * that class's bind. inflate only creates the tree and defers to bind, so both entry points run
 * the same checks. The holder is built only after every lookup has succeeded, and its root is cast
 * to ScrollView.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldetra.print.R;

public final class FragmentDashboardBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView buttonBack;

  @NonNull
  public final TextView buttonBatchManage;

  @NonNull
  public final TextView buttonToday;

  /**
   * Nested bindings for included layouts. Their inner views are reached through these objects, not
   * as fields of this class.
   */
  @NonNull
  public final ItemProcessRecordBarcodeBinding recordBarcode;

  @NonNull
  public final ItemProcessRecordCardBinding recordCard;

  @NonNull
  public final ItemProcessRecordScanBinding recordScan;

  private FragmentDashboardBinding(@NonNull ScrollView rootView, @NonNull ImageView buttonBack,
      @NonNull TextView buttonBatchManage, @NonNull TextView buttonToday,
      @NonNull ItemProcessRecordBarcodeBinding recordBarcode,
      @NonNull ItemProcessRecordCardBinding recordCard,
      @NonNull ItemProcessRecordScanBinding recordScan) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.buttonBatchManage = buttonBatchManage;
    this.buttonToday = buttonToday;
    this.recordBarcode = recordBarcode;
    this.recordCard = recordCard;
    this.recordScan = recordScan;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout's own root. With true, inflate would return
    // the parent, and bind would search the wrong tree.
    View root = inflater.inflate(R.layout.fragment_dashboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDashboardBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order and stop at the first null. When several views are absent, only
    // the earliest one, for example button_back before record_scan, is reported.
    missingId: {
      id = R.id.button_back;
      ImageView buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.button_batch_manage;
      TextView buttonBatchManage = ViewBindings.findChildViewById(rootView, id);
      if (buttonBatchManage == null) {
        break missingId;
      }

      id = R.id.button_today;
      TextView buttonToday = ViewBindings.findChildViewById(rootView, id);
      if (buttonToday == null) {
        break missingId;
      }

      id = R.id.record_barcode;
      // Found as a plain View because only the included sub-layout's root is needed here. Checking
      // the types of its children is left to the nested binding.
      View recordBarcode = ViewBindings.findChildViewById(rootView, id);
      if (recordBarcode == null) {
        break missingId;
      }
      // The nested bind runs right after the null check, so any failure inside it surfaces before
      // record_card and record_scan are even looked up.
      ItemProcessRecordBarcodeBinding binding_recordBarcode = ItemProcessRecordBarcodeBinding.bind(recordBarcode);

      id = R.id.record_card;
      View recordCard = ViewBindings.findChildViewById(rootView, id);
      if (recordCard == null) {
        break missingId;
      }
      ItemProcessRecordCardBinding binding_recordCard = ItemProcessRecordCardBinding.bind(recordCard);

      id = R.id.record_scan;
      View recordScan = ViewBindings.findChildViewById(rootView, id);
      if (recordScan == null) {
        break missingId;
      }
      ItemProcessRecordScanBinding binding_recordScan = ItemProcessRecordScanBinding.bind(recordScan);

      // All six lookups have passed at this point. The root cast fails with ClassCastException if
      // the layout's root is not a ScrollView.
      return new FragmentDashboardBinding((ScrollView) rootView, buttonBack, buttonBatchManage,
          buttonToday, binding_recordBarcode, binding_recordCard, binding_recordScan);
    }
    // id still holds the value that caused the break, so the message names the exact missing view
    // in package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
