/*
 * Holds typed references to the item_income_record layout: a LinearLayout root and four TextViews
 * for amount, badge, detail and title. inflate builds the layout and forwards its root to bind.
 * bind looks up the four ids in a fixed order and, at the first one that is absent, throws a
 * NullPointerException naming it. A returned binding therefore has no null field. All fields are
 * final and are set only in the private constructor.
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

public final class ItemIncomeRecordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvRecordAmount;

  @NonNull
  public final TextView tvRecordBadge;

  @NonNull
  public final TextView tvRecordDetail;

  @NonNull
  public final TextView tvRecordTitle;

  private ItemIncomeRecordBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvRecordAmount, @NonNull TextView tvRecordBadge,
      @NonNull TextView tvRecordDetail, @NonNull TextView tvRecordTitle) {
    this.rootView = rootView;
    this.tvRecordAmount = tvRecordAmount;
    this.tvRecordBadge = tvRecordBadge;
    this.tvRecordDetail = tvRecordDetail;
    this.tvRecordTitle = tvRecordTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemIncomeRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemIncomeRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies only LayoutParams. false makes inflate return the new root, which bind
    // needs, and parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_income_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemIncomeRecordBinding bind(@NonNull View rootView) {
    // Each failed lookup leaves the block with the id of the missing view.
    int id;
    missingId: {
      // Lookups run in the order amount, badge, detail, title. Only the first missing view is
      // reported, even if later ones are also absent.
      id = R.id.tv_record_amount;
      TextView tvRecordAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordAmount == null) {
        break missingId;
      }

      id = R.id.tv_record_badge;
      TextView tvRecordBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordBadge == null) {
        break missingId;
      }

      id = R.id.tv_record_detail;
      TextView tvRecordDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordDetail == null) {
        break missingId;
      }

      id = R.id.tv_record_title;
      TextView tvRecordTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new ItemIncomeRecordBinding((LinearLayout) rootView, tvRecordAmount, tvRecordBadge,
          tvRecordDetail, tvRecordTitle);
    }
    // Converts the id left by the failed step into its resource name. For example, if amount and
    // badge are found but detail is not, the message ends with a name of the form
    // package:id/tv_record_detail.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
