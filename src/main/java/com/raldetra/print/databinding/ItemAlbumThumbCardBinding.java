/*
 * Wraps the root FrameLayout of the item_album_thumb_card layout; this binding exposes no child
 * views by id. inflate builds the layout and hands its root to bind. bind only rejects null and
 * casts, so a view that is not a FrameLayout fails with ClassCastException.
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

public final class ItemAlbumThumbCardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ItemAlbumThumbCardBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAlbumThumbCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAlbumThumbCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the new view and not the parent. parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_album_thumb_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAlbumThumbCardBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemAlbumThumbCardBinding((FrameLayout) rootView);
  }
}
