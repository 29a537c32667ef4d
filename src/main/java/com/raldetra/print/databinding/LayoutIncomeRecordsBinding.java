/*
 * Binds layout layout_income_records, a LinearLayout holding a back ImageView, a RecyclerView and
 * eight TextViews, to final fields. Callers obtain a binding from inflate or bind; the inflate
 * overloads only create the view tree and optionally attach it, then defer to bind. bind requires
 * every one of the ten children and builds the binding only when all are found, so no field is
 * ever null.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldetra.print.R;

public final class LayoutIncomeRecordsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView btnMoreRecords;

  @NonNull
  public final TextView btnRefreshRecords;

  @NonNull
  public final RecyclerView rvList;

  @NonNull
  public final TextView tvCoinTotal;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvRecordSource;

  @NonNull
  public final TextView tvRecordsLabel;

  @NonNull
  public final TextView tvRecordsSection;

  @NonNull
  public final TextView tvRecordsTitle;

  /**
   * Private, so instances come only from bind after every lookup has succeeded; argument order
   * follows the lookup order in bind.
   */
  private LayoutIncomeRecordsBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull TextView btnMoreRecords, @NonNull TextView btnRefreshRecords,
      @NonNull RecyclerView rvList, @NonNull TextView tvCoinTotal, @NonNull TextView tvEmpty,
      @NonNull TextView tvRecordSource, @NonNull TextView tvRecordsLabel,
      @NonNull TextView tvRecordsSection, @NonNull TextView tvRecordsTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnMoreRecords = btnMoreRecords;
    this.btnRefreshRecords = btnRefreshRecords;
    this.rvList = rvList;
    this.tvCoinTotal = tvCoinTotal;
    this.tvEmpty = tvEmpty;
    this.tvRecordSource = tvRecordSource;
    this.tvRecordsLabel = tvRecordsLabel;
    this.tvRecordsSection = tvRecordsSection;
    this.tvRecordsTitle = tvRecordsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutIncomeRecordsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutIncomeRecordsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the attach step stays under attachToParent; when that flag is
    // true, parent must be non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.layout_income_records, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutIncomeRecordsBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing ID is reported.
    int id;
    // The ten lookups run in the order the fields are declared. Example: if btn_back,
    // btn_more_records and btn_refresh_records are found but rv_list is missing, the break leaves
    // id as R.id.rv_list, the remaining six views are never searched, and the exception names
    // rv_list.
    missingId: {
      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_more_records;
      TextView btnMoreRecords = ViewBindings.findChildViewById(rootView, id);
      if (btnMoreRecords == null) {
        break missingId;
      }

      id = R.id.btn_refresh_records;
      TextView btnRefreshRecords = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshRecords == null) {
        break missingId;
      }

      id = R.id.rv_list;
      RecyclerView rvList = ViewBindings.findChildViewById(rootView, id);
      if (rvList == null) {
        break missingId;
      }

      id = R.id.tv_coin_total;
      TextView tvCoinTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvCoinTotal == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tv_record_source;
      TextView tvRecordSource = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordSource == null) {
        break missingId;
      }

      id = R.id.tv_records_label;
      TextView tvRecordsLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordsLabel == null) {
        break missingId;
      }

      id = R.id.tv_records_section;
      TextView tvRecordsSection = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordsSection == null) {
        break missingId;
      }

      id = R.id.tv_records_title;
      TextView tvRecordsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordsTitle == null) {
        break missingId;
      }

      // The root itself is cast to LinearLayout, which throws ClassCastException if the layout's
      // top view has another type.
      return new LayoutIncomeRecordsBinding((LinearLayout) rootView, btnBack, btnMoreRecords,
          btnRefreshRecords, rvList, tvCoinTotal, tvEmpty, tvRecordSource, tvRecordsLabel,
          tvRecordsSection, tvRecordsTitle);
    }
    // Only reached through a break, so id is the first missing view's ID, not the last one tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
