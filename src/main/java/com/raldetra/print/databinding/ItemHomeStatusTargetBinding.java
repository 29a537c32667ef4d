/*
 * Wraps the root LinearLayout of the item_home_status_target layout, with no child views bound.
 * inflate builds the layout and passes its root to bind. bind checks for null and then casts, so
 * the root must be a LinearLayout or a ClassCastException is thrown.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.raldetra.print.R;

public final class ItemHomeStatusTargetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ItemHomeStatusTargetBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomeStatusTargetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeStatusTargetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view as the inflated root, not the parent. A null parent with
    // attachToParent set to true fails in addView.
    View root = inflater.inflate(R.layout.item_home_status_target, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeStatusTargetBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemHomeStatusTargetBinding((LinearLayout) rootView);
  }
}
