/*
 * Binds a CardView layout, item_video_apk, exposing its download Button, icon ImageView and name
 * TextView as final fields. Either inflate overload inflates the layout and passes the root to
 * bind, which must find all three children before building the binding. A binding is therefore
 * complete or not created at all.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldetra.print.R;

public final class ItemVideoApkBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final Button btnVideoApkDownload;

  @NonNull
  public final ImageView ivVideoApkIcon;

  @NonNull
  public final TextView tvVideoApkName;

  private ItemVideoApkBinding(@NonNull CardView rootView, @NonNull Button btnVideoApkDownload,
      @NonNull ImageView ivVideoApkIcon, @NonNull TextView tvVideoApkName) {
    this.rootView = rootView;
    this.btnVideoApkDownload = btnVideoApkDownload;
    this.ivVideoApkIcon = ivVideoApkIcon;
    this.tvVideoApkName = tvVideoApkName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVideoApkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVideoApkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true the parent must be non-null, since addView below is called on it
    // directly.
    View root = inflater.inflate(R.layout.item_video_apk, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVideoApkBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing ID is reported.
    int id;
    // Children are searched in a fixed order: button, icon, then name. If the icon is absent, id
    // is left as R.id.iv_video_apk_icon, the name is never searched, and the exception reports the
    // icon's ID.
    missingId: {
      id = R.id.btn_video_apk_download;
      Button btnVideoApkDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoApkDownload == null) {
        break missingId;
      }

      id = R.id.iv_video_apk_icon;
      ImageView ivVideoApkIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivVideoApkIcon == null) {
        break missingId;
      }

      id = R.id.tv_video_apk_name;
      TextView tvVideoApkName = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoApkName == null) {
        break missingId;
      }

      // The root must itself be a CardView, or the cast throws ClassCastException.
      return new ItemVideoApkBinding((CardView) rootView, btnVideoApkDownload, ivVideoApkIcon,
          tvVideoApkName);
    }
    // Reached only after a break; id is the ID whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
