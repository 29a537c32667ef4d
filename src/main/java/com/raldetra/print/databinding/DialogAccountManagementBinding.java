/*
 * Binds the account management dialog layout, rooted at a ScrollView, to a cancel TextView and two
 * LinearLayouts, buttonAccountDelete and buttonAccountLogout. inflate builds the tree from
 * R.layout.dialog_account_management and calls bind. bind checks the three ids in order and throws
 * naming the first one missing.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldetra.print.R;

public final class DialogAccountManagementBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView buttonAccountCancel;

  @NonNull
  public final LinearLayout buttonAccountDelete;

  @NonNull
  public final LinearLayout buttonAccountLogout;

  private DialogAccountManagementBinding(@NonNull ScrollView rootView,
      @NonNull TextView buttonAccountCancel, @NonNull LinearLayout buttonAccountDelete,
      @NonNull LinearLayout buttonAccountLogout) {
    this.rootView = rootView;
    this.buttonAccountCancel = buttonAccountCancel;
    this.buttonAccountDelete = buttonAccountDelete;
    this.buttonAccountLogout = buttonAccountLogout;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAccountManagementBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAccountManagementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so attaching happens only in the explicit addView, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_account_management, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAccountManagementBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Example: with button_account_delete and button_account_logout both absent, the second check
    // breaks out first, so the message names button_account_delete.
    missingId: {
      id = R.id.button_account_cancel;
      TextView buttonAccountCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonAccountCancel == null) {
        break missingId;
      }

      id = R.id.button_account_delete;
      // Delete and logout are LinearLayouts, not TextViews; a layout that gives these ids to
      // another class throws ClassCastException here.
      LinearLayout buttonAccountDelete = ViewBindings.findChildViewById(rootView, id);
      if (buttonAccountDelete == null) {
        break missingId;
      }

      id = R.id.button_account_logout;
      LinearLayout buttonAccountLogout = ViewBindings.findChildViewById(rootView, id);
      if (buttonAccountLogout == null) {
        break missingId;
      }

      // Only reached when all three views exist; the root must be a ScrollView or the cast throws.
      return new DialogAccountManagementBinding((ScrollView) rootView, buttonAccountCancel,
          buttonAccountDelete, buttonAccountLogout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
