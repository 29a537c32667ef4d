/*
 * Wraps a view inflated from layout row_album_grid_bottom, whose only exposed view is the
 * LinearLayout root. bind looks up no children; it checks the root for null and casts it.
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

public final class RowAlbumGridBottomBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private RowAlbumGridBottomBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowAlbumGridBottomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowAlbumGridBottomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the addView call below, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.row_album_grid_bottom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowAlbumGridBottomBinding bind(@NonNull View rootView) {
    // With no children to find, a null root is the one failure bind reports itself.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A non-LinearLayout root makes this cast throw ClassCastException.
    return new RowAlbumGridBottomBinding((LinearLayout) rootView);
  }
}
