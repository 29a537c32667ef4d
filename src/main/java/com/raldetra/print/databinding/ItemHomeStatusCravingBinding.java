/*
 * Wraps the root LinearLayout of the item_home_status_craving layout; no child views are bound by
 * id. inflate builds the layout and passes its root to bind. bind only rejects null and casts, so
 * a view that is not a LinearLayout fails with ClassCastException.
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

public final class ItemHomeStatusCravingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ItemHomeStatusCravingBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomeStatusCravingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeStatusCravingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps inflate returning the new root instead of the parent, which supplies only
    // LayoutParams. parent must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.item_home_status_craving, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeStatusCravingBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemHomeStatusCravingBinding((LinearLayout) rootView);
  }
}
