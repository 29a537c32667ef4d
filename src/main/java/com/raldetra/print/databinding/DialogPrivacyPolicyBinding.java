/*
 * Connects the dialog_privacy_policy layout to code: a LinearLayout root holding agree and
 * disagree text views and a WebView. inflate creates the views and bind resolves the three
 * children under the root. Only when all three are found does the private constructor store them;
 * otherwise bind throws with the missing resource name.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldetra.print.R;

public final class DialogPrivacyPolicyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView buttonAgree;

  @NonNull
  public final TextView buttonDisagree;

  /**
   * Holds the layout's WebView as found by bind; this class loads nothing into it.
   */
  @NonNull
  public final WebView webviewPrivacy;

  private DialogPrivacyPolicyBinding(@NonNull LinearLayout rootView, @NonNull TextView buttonAgree,
      @NonNull TextView buttonDisagree, @NonNull WebView webviewPrivacy) {
    this.rootView = rootView;
    this.buttonAgree = buttonAgree;
    this.buttonDisagree = buttonDisagree;
    this.webviewPrivacy = webviewPrivacy;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the view, so root is always the layout's own top element, which
    // bind then expects to be a LinearLayout.
    View root = inflater.inflate(R.layout.dialog_privacy_policy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPrivacyPolicyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups stop at the first null. id then still holds that child's id, which the code after
    // this block turns into the error message.
    missingId: {
      id = R.id.button_agree;
      TextView buttonAgree = ViewBindings.findChildViewById(rootView, id);
      if (buttonAgree == null) {
        break missingId;
      }

      id = R.id.button_disagree;
      TextView buttonDisagree = ViewBindings.findChildViewById(rootView, id);
      if (buttonDisagree == null) {
        break missingId;
      }

      id = R.id.webview_privacy;
      WebView webviewPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (webviewPrivacy == null) {
        break missingId;
      }

      // All three children are non-null here. The root is cast to LinearLayout, and a different
      // root element throws ClassCastException.
      return new DialogPrivacyPolicyBinding((LinearLayout) rootView, buttonAgree, buttonDisagree,
          webviewPrivacy);
    }
    // getResourceName throws its own not-found exception if the id has no resource entry;
    // otherwise its name is appended to the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
