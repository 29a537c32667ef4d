/*
 * Wraps the dialog_welfare_guide layout, a LinearLayout root with one confirm button and one QR
 * code image view. inflate produces the tree, and bind checks for both children before building
 * the immutable binding; a missing child ends in a NullPointerException naming it.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldetra.print.R;

public final class DialogWelfareGuideBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnDialogConfirm;

  @NonNull
  public final ImageView ivDialogQrcode;

  private DialogWelfareGuideBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnDialogConfirm, @NonNull ImageView ivDialogQrcode) {
    this.rootView = rootView;
    this.btnDialogConfirm = btnDialogConfirm;
    this.ivDialogQrcode = ivDialogQrcode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWelfareGuideBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root stays detached and is returned as is.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWelfareGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching lets the method return the layout root rather than parent;
    // parent must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_welfare_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWelfareGuideBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // btn_dialog_confirm is checked before iv_dialog_qrcode, so if both are absent the error names
    // btn_dialog_confirm.
    missingId: {
      id = R.id.btn_dialog_confirm;
      Button btnDialogConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnDialogConfirm == null) {
        break missingId;
      }

      id = R.id.iv_dialog_qrcode;
      ImageView ivDialogQrcode = ViewBindings.findChildViewById(rootView, id);
      if (ivDialogQrcode == null) {
        break missingId;
      }

      // The LinearLayout cast throws ClassCastException if the layout's root element has another
      // type.
      return new DialogWelfareGuideBinding((LinearLayout) rootView, btnDialogConfirm,
          ivDialogQrcode);
    }
    // id holds whichever lookup broke out of the block, so the error names that child.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
