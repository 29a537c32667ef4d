/*
 * Wraps the root FrameLayout of the item_album_thumb_person layout and binds no child views.
 * inflate creates the layout and passes the root to bind. bind rejects null and casts the view, so
 * a root of any other type throws ClassCastException.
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

public final class ItemAlbumThumbPersonBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ItemAlbumThumbPersonBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAlbumThumbPersonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAlbumThumbPersonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the new root for bind. The parent only shapes
    // LayoutParams and must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_album_thumb_person, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAlbumThumbPersonBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemAlbumThumbPersonBinding((FrameLayout) rootView);
  }
}
