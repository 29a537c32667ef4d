/*
 * Binds the dialog_security_check layout: a LinearLayout root with confirm and retry buttons and a
 * report text view. Callers obtain an instance only through inflate or bind. bind finds each child
 * under the root in order and either builds the binding or throws a NullPointerException naming
 * the first missing id.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldetra.print.R;

public final class DialogSecurityCheckBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnConfirm;

  @NonNull
  public final Button btnRetryCheck;

  @NonNull
  public final TextView tvSecurityReport;

  /**
   * Private, so bind is the only place an instance is created, and it passes only non-null views.
   */
  private DialogSecurityCheckBinding(@NonNull LinearLayout rootView, @NonNull Button btnConfirm,
      @NonNull Button btnRetryCheck, @NonNull TextView tvSecurityReport) {
    this.rootView = rootView;
    this.btnConfirm = btnConfirm;
    this.btnRetryCheck = btnRetryCheck;
    this.tvSecurityReport = tvSecurityReport;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSecurityCheckBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSecurityCheckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here whatever the flag says, so the result is the layout root; the
    // flag is honoured by the addView below.
    View root = inflater.inflate(R.layout.dialog_security_check, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSecurityCheckBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btn_confirm;
      // findChildViewById returns null when no child has the id, which is why every lookup is
      // followed by an explicit null check rather than a catch.
      Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.btn_retry_check;
      Button btnRetryCheck = ViewBindings.findChildViewById(rootView, id);
      if (btnRetryCheck == null) {
        break missingId;
      }

      id = R.id.tv_security_report;
      TextView tvSecurityReport = ViewBindings.findChildViewById(rootView, id);
      if (tvSecurityReport == null) {
        break missingId;
      }

      // Reached only when both buttons and the report view exist. The root must be a LinearLayout,
      // or the cast throws ClassCastException.
      return new DialogSecurityCheckBinding((LinearLayout) rootView, btnConfirm, btnRetryCheck,
          tvSecurityReport);
    }
    // The message uses the resource name, not the raw int, so a missing btn_retry_check shows that
    // entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
