/*
 * Binds the dialog_withdraw_result layout: a LinearLayout root with a confirm text, a FrameLayout
 * icon container, an ImageView symbol, and message and title texts. inflate creates the views and
 * passes the root to bind. bind finds the five children under that root in order and builds the
 * binding only when all exist. A missing child produces a NullPointerException that carries its
 * resource name.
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

public final class DialogWithdrawResultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView withdrawResultConfirm;

  /**
   * A FrameLayout rather than an image view, so it is only a container here; the separate
   * ImageView withdrawResultSymbol is bound as well.
   */
  @NonNull
  public final FrameLayout withdrawResultIcon;

  @NonNull
  public final TextView withdrawResultMessage;

  @NonNull
  public final ImageView withdrawResultSymbol;

  @NonNull
  public final TextView withdrawResultTitle;

  private DialogWithdrawResultBinding(@NonNull LinearLayout rootView,
      @NonNull TextView withdrawResultConfirm, @NonNull FrameLayout withdrawResultIcon,
      @NonNull TextView withdrawResultMessage, @NonNull ImageView withdrawResultSymbol,
      @NonNull TextView withdrawResultTitle) {
    this.rootView = rootView;
    this.withdrawResultConfirm = withdrawResultConfirm;
    this.withdrawResultIcon = withdrawResultIcon;
    this.withdrawResultMessage = withdrawResultMessage;
    this.withdrawResultSymbol = withdrawResultSymbol;
    this.withdrawResultTitle = withdrawResultTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWithdrawResultBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the returned root is detached and carries no container
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWithdrawResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is given only so layout params can be built; false keeps the return value equal to
    // the layout root.
    View root = inflater.inflate(R.layout.dialog_withdraw_result, parent, false);
    if (attachToParent) {
      // Precondition: with attachToParent true, parent must be non-null, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWithdrawResultBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run from withdraw_result_confirm to withdraw_result_title. The first null breaks out
    // with id still set to that child's id.
    missingId: {
      id = R.id.withdraw_result_confirm;
      TextView withdrawResultConfirm = ViewBindings.findChildViewById(rootView, id);
      if (withdrawResultConfirm == null) {
        break missingId;
      }

      id = R.id.withdraw_result_icon;
      FrameLayout withdrawResultIcon = ViewBindings.findChildViewById(rootView, id);
      if (withdrawResultIcon == null) {
        break missingId;
      }

      id = R.id.withdraw_result_message;
      TextView withdrawResultMessage = ViewBindings.findChildViewById(rootView, id);
      if (withdrawResultMessage == null) {
        break missingId;
      }

      // If a view with this id exists but is not an ImageView, the generic lookup throws
      // ClassCastException rather than returning null.
      id = R.id.withdraw_result_symbol;
      ImageView withdrawResultSymbol = ViewBindings.findChildViewById(rootView, id);
      if (withdrawResultSymbol == null) {
        break missingId;
      }

      id = R.id.withdraw_result_title;
      TextView withdrawResultTitle = ViewBindings.findChildViewById(rootView, id);
      if (withdrawResultTitle == null) {
        break missingId;
      }

      // All five children are non-null here. The cast fails if the root element is not a
      // LinearLayout.
      return new DialogWithdrawResultBinding((LinearLayout) rootView, withdrawResultConfirm,
          withdrawResultIcon, withdrawResultMessage, withdrawResultSymbol, withdrawResultTitle);
    }
    // The resource name makes the error point at the exact layout entry, for example
    // withdraw_result_symbol, rather than a numeric id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
