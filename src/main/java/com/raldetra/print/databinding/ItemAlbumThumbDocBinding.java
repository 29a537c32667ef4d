/*
 * Wraps the root FrameLayout of the item_album_thumb_doc layout and exposes no child views.
 * inflate builds the layout and passes its root to bind. bind throws NullPointerException for a
 * null view and ClassCastException for a view that is not a FrameLayout.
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

public final class ItemAlbumThumbDocBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ItemAlbumThumbDocBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAlbumThumbDocBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAlbumThumbDocBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps inflate returning the new view, which bind needs, while the parent still
    // supplies LayoutParams. If attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.item_album_thumb_doc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAlbumThumbDocBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemAlbumThumbDocBinding((FrameLayout) rootView);
  }
}
