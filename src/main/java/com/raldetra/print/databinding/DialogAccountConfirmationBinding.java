/*
 * Binds the account confirmation dialog layout, whose root is a ScrollView, to six required child
 * views: a warning, a title, a message, an image and two TextView buttons. inflate builds the tree
 * from R.layout.dialog_account_confirmation and calls bind. bind checks the ids in order and
 * either constructs the holder or throws naming the first absent id. Because the constructor is
 * private, every instance comes from bind with each child field checked non-null.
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

public final class DialogAccountConfirmationBinding implements ViewBinding {
  /**
   * Typed as ScrollView so getRoot hands callers the concrete class without a cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView accountDeleteWarning;

  @NonNull
  public final TextView buttonAccountCancel;

  @NonNull
  public final TextView buttonAccountConfirm;

  @NonNull
  public final ImageView imageAccountConfirmation;

  @NonNull
  public final TextView textAccountConfirmationMessage;

  @NonNull
  public final TextView textAccountConfirmationTitle;

  private DialogAccountConfirmationBinding(@NonNull ScrollView rootView,
      @NonNull TextView accountDeleteWarning, @NonNull TextView buttonAccountCancel,
      @NonNull TextView buttonAccountConfirm, @NonNull ImageView imageAccountConfirmation,
      @NonNull TextView textAccountConfirmationMessage,
      @NonNull TextView textAccountConfirmationTitle) {
    this.rootView = rootView;
    this.accountDeleteWarning = accountDeleteWarning;
    this.buttonAccountCancel = buttonAccountCancel;
    this.buttonAccountConfirm = buttonAccountConfirm;
    this.imageAccountConfirmation = imageAccountConfirmation;
    this.textAccountConfirmationMessage = textAccountConfirmationMessage;
    this.textAccountConfirmationTitle = textAccountConfirmationTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAccountConfirmationBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not applied as layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAccountConfirmationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and attaches below only when asked, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_account_confirmation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAccountConfirmationBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Example: if account_delete_warning is absent, the first check breaks out at once and none of
    // the other five lookups run, so only that id is reported.
    missingId: {
      id = R.id.account_delete_warning;
      // findChildViewById looks only beneath rootView and returns null when nothing matches; a
      // match of a different class throws ClassCastException on assignment.
      TextView accountDeleteWarning = ViewBindings.findChildViewById(rootView, id);
      if (accountDeleteWarning == null) {
        break missingId;
      }

      id = R.id.button_account_cancel;
      TextView buttonAccountCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonAccountCancel == null) {
        break missingId;
      }

      id = R.id.button_account_confirm;
      TextView buttonAccountConfirm = ViewBindings.findChildViewById(rootView, id);
      if (buttonAccountConfirm == null) {
        break missingId;
      }

      id = R.id.image_account_confirmation;
      ImageView imageAccountConfirmation = ViewBindings.findChildViewById(rootView, id);
      if (imageAccountConfirmation == null) {
        break missingId;
      }

      id = R.id.text_account_confirmation_message;
      TextView textAccountConfirmationMessage = ViewBindings.findChildViewById(rootView, id);
      if (textAccountConfirmationMessage == null) {
        break missingId;
      }

      id = R.id.text_account_confirmation_title;
      TextView textAccountConfirmationTitle = ViewBindings.findChildViewById(rootView, id);
      if (textAccountConfirmationTitle == null) {
        break missingId;
      }

      // A root that is not a ScrollView fails this cast with ClassCastException, even after all
      // lookups succeeded.
      return new DialogAccountConfirmationBinding((ScrollView) rootView, accountDeleteWarning,
          buttonAccountCancel, buttonAccountConfirm, imageAccountConfirmation,
          textAccountConfirmationMessage, textAccountConfirmationTitle);
    }
    // id still holds the value set just before the failed lookup, which getResourceName renders as
    // package:type/name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
