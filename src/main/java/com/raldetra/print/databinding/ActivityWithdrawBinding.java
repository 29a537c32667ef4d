/*
 * Gives the withdraw layout typed, non-null handles to fourteen child views of
 * R.layout.activity_withdraw plus its root. inflate builds and optionally attaches the tree, then
 * bind looks the ids up in a fixed order. It either builds the holder through the private
 * constructor or throws a NullPointerException naming the first id it could not find. All fields
 * are final and set once, so a binding never changes which views it points at.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldetra.print.R;

public final class ActivityWithdrawBinding implements ViewBinding {
  /**
   * Returned by getRoot, and the same object as withdrawRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout bannerAdContainer;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView btnImmediateWithdraw;

  @NonNull
  public final TextView btnMoreWelfare;

  @NonNull
  public final ImageView ivPayIcon;

  @NonNull
  public final LinearLayout llCashBalance;

  @NonNull
  public final TextView tvCashBalance;

  @NonNull
  public final TextView tvCashBalanceLabel;

  @NonNull
  public final TextView tvPayTitle;

  @NonNull
  public final TextView tvTodayEstimate;

  @NonNull
  public final TextView tvWalletHint;

  @NonNull
  public final TextView tvWithdrawTip;

  @NonNull
  public final LinearLayout withdrawAmountContainer;

  @NonNull
  public final LinearLayout withdrawButtonLoading;

  /**
   * Not looked up by id: bind assigns the root itself, so this field and getRoot() refer to one
   * FrameLayout.
   */
  @NonNull
  public final FrameLayout withdrawRoot;

  /**
   * Private, so bind is the only way in, and it passes each view only after its lookup returned
   * non-null.
   */
  private ActivityWithdrawBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout bannerAdContainer, @NonNull ImageView btnBack,
      @NonNull TextView btnImmediateWithdraw, @NonNull TextView btnMoreWelfare,
      @NonNull ImageView ivPayIcon, @NonNull LinearLayout llCashBalance,
      @NonNull TextView tvCashBalance, @NonNull TextView tvCashBalanceLabel,
      @NonNull TextView tvPayTitle, @NonNull TextView tvTodayEstimate,
      @NonNull TextView tvWalletHint, @NonNull TextView tvWithdrawTip,
      @NonNull LinearLayout withdrawAmountContainer, @NonNull LinearLayout withdrawButtonLoading,
      @NonNull FrameLayout withdrawRoot) {
    this.rootView = rootView;
    this.bannerAdContainer = bannerAdContainer;
    this.btnBack = btnBack;
    this.btnImmediateWithdraw = btnImmediateWithdraw;
    this.btnMoreWelfare = btnMoreWelfare;
    this.ivPayIcon = ivPayIcon;
    this.llCashBalance = llCashBalance;
    this.tvCashBalance = tvCashBalance;
    this.tvCashBalanceLabel = tvCashBalanceLabel;
    this.tvPayTitle = tvPayTitle;
    this.tvTodayEstimate = tvTodayEstimate;
    this.tvWalletHint = tvWalletHint;
    this.tvWithdrawTip = tvWithdrawTip;
    this.withdrawAmountContainer = withdrawAmountContainer;
    this.withdrawButtonLoading = withdrawButtonLoading;
    this.withdrawRoot = withdrawRoot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWithdrawBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's layout_ attributes are not turned into layout parameters,
    // since LayoutInflater has no parent to generate them from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWithdrawBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the parent only supplies layout parameters; attaching happens
    // next by hand, and attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_withdraw, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWithdrawBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Example: if both btn_back and tv_pay_title are absent, the break after the second lookup
    // fires first, so the error names btn_back and the later lookups never run.
    missingId: {
      id = R.id.banner_ad_container;
      // findChildViewById searches the descendants of rootView and returns null on no match; its
      // result is cast to the declared type, so a view with this id but another class throws
      // ClassCastException.
      FrameLayout bannerAdContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerAdContainer == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_immediate_withdraw;
      TextView btnImmediateWithdraw = ViewBindings.findChildViewById(rootView, id);
      if (btnImmediateWithdraw == null) {
        break missingId;
      }

      id = R.id.btn_more_welfare;
      TextView btnMoreWelfare = ViewBindings.findChildViewById(rootView, id);
      if (btnMoreWelfare == null) {
        break missingId;
      }

      id = R.id.iv_pay_icon;
      ImageView ivPayIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPayIcon == null) {
        break missingId;
      }

      id = R.id.ll_cash_balance;
      LinearLayout llCashBalance = ViewBindings.findChildViewById(rootView, id);
      if (llCashBalance == null) {
        break missingId;
      }

      id = R.id.tv_cash_balance;
      TextView tvCashBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvCashBalance == null) {
        break missingId;
      }

      id = R.id.tv_cash_balance_label;
      TextView tvCashBalanceLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvCashBalanceLabel == null) {
        break missingId;
      }

      id = R.id.tv_pay_title;
      TextView tvPayTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPayTitle == null) {
        break missingId;
      }

      id = R.id.tv_today_estimate;
      TextView tvTodayEstimate = ViewBindings.findChildViewById(rootView, id);
      if (tvTodayEstimate == null) {
        break missingId;
      }

      id = R.id.tv_wallet_hint;
      TextView tvWalletHint = ViewBindings.findChildViewById(rootView, id);
      if (tvWalletHint == null) {
        break missingId;
      }

      id = R.id.tv_withdraw_tip;
      TextView tvWithdrawTip = ViewBindings.findChildViewById(rootView, id);
      if (tvWithdrawTip == null) {
        break missingId;
      }

      id = R.id.withdraw_amount_container;
      LinearLayout withdrawAmountContainer = ViewBindings.findChildViewById(rootView, id);
      if (withdrawAmountContainer == null) {
        break missingId;
      }

      id = R.id.withdraw_button_loading;
      LinearLayout withdrawButtonLoading = ViewBindings.findChildViewById(rootView, id);
      if (withdrawButtonLoading == null) {
        break missingId;
      }

      // Reached only after all fourteen lookups succeed; a root that is not a FrameLayout throws
      // ClassCastException here.
      FrameLayout withdrawRoot = (FrameLayout) rootView;

      return new ActivityWithdrawBinding((FrameLayout) rootView, bannerAdContainer, btnBack,
          btnImmediateWithdraw, btnMoreWelfare, ivPayIcon, llCashBalance, tvCashBalance,
          tvCashBalanceLabel, tvPayTitle, tvTodayEstimate, tvWalletHint, tvWithdrawTip,
          withdrawAmountContainer, withdrawButtonLoading, withdrawRoot);
    }
    // Only reached through a break, with id holding the missing view's id, which getResourceName
    // turns into package:type/name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
