/*
 * Wraps the root FrameLayout of the item_album_thumb_land layout, with no child views bound.
 * inflate creates the layout and passes the root to bind. bind checks for null and then casts, so
 * the root must be a FrameLayout or a ClassCastException follows.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.raldetra.print.R;

public final class ItemAlbumThumbLandBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ItemAlbumThumbLandBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAlbumThumbLandBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAlbumThumbLandBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the new root, not the parent. The parent is used only for
    // LayoutParams and must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.item_album_thumb_land, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAlbumThumbLandBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemAlbumThumbLandBinding((FrameLayout) rootView);
  }
}
