/*
 * Binds the dialog_invitation layout, a ScrollView root holding one code input field and five text
 * views. inflate builds the view tree and passes it to bind. bind resolves the six children in a
 * fixed order and builds the binding only when every one is present; otherwise it reports the
 * first absent id through a NullPointerException. Each instance is immutable, with every field set
 * once in the constructor.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldetra.print.R;

public final class DialogInvitationBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * The only child typed as EditText, so callers can read typed input straight from it; the other
   * five children are plain TextViews.
   */
  @NonNull
  public final EditText invitationCodeInput;

  @NonNull
  public final TextView invitationConfirm;

  @NonNull
  public final TextView invitationIntro;

  @NonNull
  public final TextView invitationNote;

  @NonNull
  public final TextView invitationSkip;

  @NonNull
  public final TextView loginCommissionRules;

  private DialogInvitationBinding(@NonNull ScrollView rootView,
      @NonNull EditText invitationCodeInput, @NonNull TextView invitationConfirm,
      @NonNull TextView invitationIntro, @NonNull TextView invitationNote,
      @NonNull TextView invitationSkip, @NonNull TextView loginCommissionRules) {
    this.rootView = rootView;
    this.invitationCodeInput = invitationCodeInput;
    this.invitationConfirm = invitationConfirm;
    this.invitationIntro = invitationIntro;
    this.invitationNote = invitationNote;
    this.invitationSkip = invitationSkip;
    this.loginCommissionRules = loginCommissionRules;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInvitationBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout params from, so the root's
    // layout width and height attributes are not applied. Use the three-argument form when a
    // parent is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInvitationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is still passed even though attachToRoot is false, so the inflater can build layout
    // params for the root from it.
    View root = inflater.inflate(R.layout.dialog_invitation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInvitationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id before searching, so after break missingId the variable names
    // exactly the child that failed, and no later lookup runs.
    missingId: {
      id = R.id.invitation_code_input;
      EditText invitationCodeInput = ViewBindings.findChildViewById(rootView, id);
      if (invitationCodeInput == null) {
        break missingId;
      }

      id = R.id.invitation_confirm;
      TextView invitationConfirm = ViewBindings.findChildViewById(rootView, id);
      if (invitationConfirm == null) {
        break missingId;
      }

      id = R.id.invitation_intro;
      TextView invitationIntro = ViewBindings.findChildViewById(rootView, id);
      if (invitationIntro == null) {
        break missingId;
      }

      id = R.id.invitation_note;
      TextView invitationNote = ViewBindings.findChildViewById(rootView, id);
      if (invitationNote == null) {
        break missingId;
      }

      id = R.id.invitation_skip;
      TextView invitationSkip = ViewBindings.findChildViewById(rootView, id);
      if (invitationSkip == null) {
        break missingId;
      }

      id = R.id.login_commission_rules;
      TextView loginCommissionRules = ViewBindings.findChildViewById(rootView, id);
      if (loginCommissionRules == null) {
        break missingId;
      }

      // The ScrollView cast assumes the layout's root element is a ScrollView; any other root type
      // throws ClassCastException here.
      return new DialogInvitationBinding((ScrollView) rootView, invitationCodeInput,
          invitationConfirm, invitationIntro, invitationNote, invitationSkip,
          loginCommissionRules);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message, so an
    // absent invitation_skip is reported by that entry name rather than by a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
