/*
 * Binds the contact dialog layout, rooted at a LinearLayout, to three required TextViews:
 * buttonContactClose, buttonContactQq and buttonContactWechat. inflate builds the tree from
 * R.layout.dialog_contact_us, then calls bind. bind resolves the ids in order and throws naming
 * the first one missing.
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

public final class DialogContactUsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView buttonContactClose;

  @NonNull
  public final TextView buttonContactQq;

  @NonNull
  public final TextView buttonContactWechat;

  private DialogContactUsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView buttonContactClose, @NonNull TextView buttonContactQq,
      @NonNull TextView buttonContactWechat) {
    this.rootView = rootView;
    this.buttonContactClose = buttonContactClose;
    this.buttonContactQq = buttonContactQq;
    this.buttonContactWechat = buttonContactWechat;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogContactUsBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root's layout_ attributes unapplied, as LayoutInflater has no
    // parent to build layout parameters from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogContactUsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false leaves attaching to the explicit addView below, which throws if
    // attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.dialog_contact_us, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogContactUsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Example: if button_contact_qq is absent, the second check breaks out, so
    // button_contact_wechat is never looked up and the message names button_contact_qq.
    missingId: {
      id = R.id.button_contact_close;
      TextView buttonContactClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonContactClose == null) {
        break missingId;
      }

      id = R.id.button_contact_qq;
      TextView buttonContactQq = ViewBindings.findChildViewById(rootView, id);
      if (buttonContactQq == null) {
        break missingId;
      }

      id = R.id.button_contact_wechat;
      TextView buttonContactWechat = ViewBindings.findChildViewById(rootView, id);
      if (buttonContactWechat == null) {
        break missingId;
      }

      // Reached only when all three views exist; a root that is not a LinearLayout fails this
      // cast.
      return new DialogContactUsBinding((LinearLayout) rootView, buttonContactClose,
          buttonContactQq, buttonContactWechat);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
