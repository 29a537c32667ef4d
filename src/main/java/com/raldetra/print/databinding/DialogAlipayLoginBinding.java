/*
 * Binds the login dialog layout, rooted at a FrameLayout, to two TextView buttons, three EditText
 * inputs and one rules TextView. inflate builds the tree from R.layout.dialog_alipay_login and
 * calls bind. bind looks up the six ids in a fixed order and returns a holder only if all exist,
 * otherwise throwing with the first missing id. Fields are final, so the binding keeps pointing at
 * the views it was built with.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldetra.print.R;

public final class DialogAlipayLoginBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView buttonAlipayCancel;

  @NonNull
  public final TextView buttonAlipaySubmit;

  @NonNull
  public final EditText inputAlipayAccount;

  @NonNull
  public final EditText inputAlipayName;

  @NonNull
  public final EditText inputInviteCode;

  @NonNull
  public final TextView loginCommissionRules;

  private DialogAlipayLoginBinding(@NonNull FrameLayout rootView,
      @NonNull TextView buttonAlipayCancel, @NonNull TextView buttonAlipaySubmit,
      @NonNull EditText inputAlipayAccount, @NonNull EditText inputAlipayName,
      @NonNull EditText inputInviteCode, @NonNull TextView loginCommissionRules) {
    this.rootView = rootView;
    this.buttonAlipayCancel = buttonAlipayCancel;
    this.buttonAlipaySubmit = buttonAlipaySubmit;
    this.inputAlipayAccount = inputAlipayAccount;
    this.inputAlipayName = inputAlipayName;
    this.inputInviteCode = inputInviteCode;
    this.loginCommissionRules = loginCommissionRules;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAlipayLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root's layout_ attributes are not converted into layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAlipayLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and attaches by hand below; attachToParent true with a null parent
    // throws at addView.
    View root = inflater.inflate(R.layout.dialog_alipay_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAlipayLoginBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Example: if input_alipay_name and login_commission_rules are both absent, the fourth check
    // breaks out first and the message names input_alipay_name.
    missingId: {
      id = R.id.button_alipay_cancel;
      TextView buttonAlipayCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonAlipayCancel == null) {
        break missingId;
      }

      id = R.id.button_alipay_submit;
      TextView buttonAlipaySubmit = ViewBindings.findChildViewById(rootView, id);
      if (buttonAlipaySubmit == null) {
        break missingId;
      }

      id = R.id.input_alipay_account;
      // findChildViewById searches beneath rootView only; a view with this id that is not an
      // EditText throws ClassCastException on assignment.
      EditText inputAlipayAccount = ViewBindings.findChildViewById(rootView, id);
      if (inputAlipayAccount == null) {
        break missingId;
      }

      id = R.id.input_alipay_name;
      EditText inputAlipayName = ViewBindings.findChildViewById(rootView, id);
      if (inputAlipayName == null) {
        break missingId;
      }

      id = R.id.input_invite_code;
      EditText inputInviteCode = ViewBindings.findChildViewById(rootView, id);
      if (inputInviteCode == null) {
        break missingId;
      }

      id = R.id.login_commission_rules;
      TextView loginCommissionRules = ViewBindings.findChildViewById(rootView, id);
      if (loginCommissionRules == null) {
        break missingId;
      }

      // Reached only after all six lookups succeed; a root that is not a FrameLayout fails this
      // cast.
      return new DialogAlipayLoginBinding((FrameLayout) rootView, buttonAlipayCancel,
          buttonAlipaySubmit, inputAlipayAccount, inputAlipayName, inputInviteCode,
          loginCommissionRules);
    }
    // getResourceName converts the stored id into package:type/name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
