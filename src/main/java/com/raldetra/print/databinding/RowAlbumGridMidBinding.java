/*
 * Exposes only the LinearLayout root of a view inflated from layout row_album_grid_mid. Both
 * inflate overloads end in bind, which performs no child lookups, just a null check and a cast.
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

public final class RowAlbumGridMidBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private RowAlbumGridMidBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowAlbumGridMidBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowAlbumGridMidBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; when attachToParent is true, addView below requires
    // it to be non-null.
    View root = inflater.inflate(R.layout.row_album_grid_mid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowAlbumGridMidBinding bind(@NonNull View rootView) {
    // The only validation bind can do, since this binding holds no child views.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException unless the root is a LinearLayout.
    return new RowAlbumGridMidBinding((LinearLayout) rootView);
  }
}
