/*
 * Wraps the root FrameLayout of the item_album_thumb_pack layout; this binding exposes no child
 * views by id. inflate builds the layout and hands its root to bind. bind throws
 * NullPointerException on null and ClassCastException if the view is not a FrameLayout.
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

public final class ItemAlbumThumbPackBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ItemAlbumThumbPackBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAlbumThumbPackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAlbumThumbPackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view as the inflated root, which is then attached by hand. A null
    // parent with attachToParent set to true fails in addView.
    View root = inflater.inflate(R.layout.item_album_thumb_pack, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAlbumThumbPackBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemAlbumThumbPackBinding((FrameLayout) rootView);
  }
}
