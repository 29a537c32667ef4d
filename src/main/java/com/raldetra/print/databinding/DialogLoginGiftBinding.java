/*
 * Wraps the dialog_login_gift layout, whose FrameLayout root holds seven required children of
 * mixed types: text views, a FrameLayout and a LinearLayout. Control runs from either inflate
 * overload into bind. bind looks up each child under the root in declaration order and passes all
 * seven to the private constructor. The first missing child aborts the lookups, and its resource
 * name goes into a NullPointerException, so a binding never exists with a null field.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldetra.print.R;

public final class DialogLoginGiftBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnAlipayLogin;

  @NonNull
  public final TextView btnLoginGiftClose;

  /**
   * Typed as a FrameLayout, unlike the TextView btnAlipayLogin, so no text can be set on it
   * directly; any content inside it must be reached through its own children.
   */
  @NonNull
  public final FrameLayout btnWechatLogin;

  /**
   * A LinearLayout container; its children are not bound here, so only the container itself is
   * available through this field.
   */
  @NonNull
  public final LinearLayout loginActivityBenefits;

  @NonNull
  public final TextView loginCashSlogan;

  @NonNull
  public final TextView loginChoiceTitle;

  /**
   * The same id name also appears in DialogInvitationBinding. Each binding searches only under its
   * own root, so the two lookups do not clash.
   */
  @NonNull
  public final TextView loginCommissionRules;

  private DialogLoginGiftBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnAlipayLogin, @NonNull TextView btnLoginGiftClose,
      @NonNull FrameLayout btnWechatLogin, @NonNull LinearLayout loginActivityBenefits,
      @NonNull TextView loginCashSlogan, @NonNull TextView loginChoiceTitle,
      @NonNull TextView loginCommissionRules) {
    this.rootView = rootView;
    this.btnAlipayLogin = btnAlipayLogin;
    this.btnLoginGiftClose = btnLoginGiftClose;
    this.btnWechatLogin = btnWechatLogin;
    this.loginActivityBenefits = loginActivityBenefits;
    this.loginCashSlogan = loginCashSlogan;
    this.loginChoiceTitle = loginChoiceTitle;
    this.loginCommissionRules = loginCommissionRules;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLoginGiftBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the returned root is detached and has no
    // layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLoginGiftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_login_gift, parent, false);
    // Adding the view after bind's inputs are ready keeps one path for both cases. A true flag
    // with a null parent fails here with NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLoginGiftBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The checks run in a fixed order, and id is updated before each one. If btn_alipay_login and
    // login_choice_title are both missing, only btn_alipay_login is reported.
    missingId: {
      id = R.id.btn_alipay_login;
      TextView btnAlipayLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnAlipayLogin == null) {
        break missingId;
      }

      id = R.id.btn_login_gift_close;
      TextView btnLoginGiftClose = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginGiftClose == null) {
        break missingId;
      }

      id = R.id.btn_wechat_login;
      // findChildViewById is generic, so its result is checked against the declared variable type.
      // A view with this id but a different class throws ClassCastException instead of returning
      // null.
      FrameLayout btnWechatLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnWechatLogin == null) {
        break missingId;
      }

      id = R.id.login_activity_benefits;
      LinearLayout loginActivityBenefits = ViewBindings.findChildViewById(rootView, id);
      if (loginActivityBenefits == null) {
        break missingId;
      }

      id = R.id.login_cash_slogan;
      TextView loginCashSlogan = ViewBindings.findChildViewById(rootView, id);
      if (loginCashSlogan == null) {
        break missingId;
      }

      id = R.id.login_choice_title;
      TextView loginChoiceTitle = ViewBindings.findChildViewById(rootView, id);
      if (loginChoiceTitle == null) {
        break missingId;
      }

      id = R.id.login_commission_rules;
      TextView loginCommissionRules = ViewBindings.findChildViewById(rootView, id);
      if (loginCommissionRules == null) {
        break missingId;
      }

      // Reached only after all seven lookups return non-null. The cast to FrameLayout fails if the
      // layout's root element is another type.
      return new DialogLoginGiftBinding((FrameLayout) rootView, btnAlipayLogin, btnLoginGiftClose,
          btnWechatLogin, loginActivityBenefits, loginCashSlogan, loginChoiceTitle,
          loginCommissionRules);
    }
    // id still holds the failing lookup's id because every break happens right after its own
    // assignment.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
