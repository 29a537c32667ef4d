/*
 * Holds typed references to the views of the item_album_asset layout: a LinearLayout root with a
 * FrameLayout thumbnail, an ImageView icon and three TextViews for badge, subtitle and title. A
 * caller gets an instance either from inflate, which builds the layout and passes its root to
 * bind, or by calling bind on a view it already has. bind looks up each child by id in a fixed
 * order and stops at the first one it cannot find, throwing a NullPointerException that names that
 * id. As a result, a returned binding has no null child field. All fields are final and are set
 * once in the private constructor.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldetra.print.R;

public final class ItemAlbumAssetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout albumThumb;

  @NonNull
  public final ImageView imageAlbumIcon;

  @NonNull
  public final TextView textAlbumBadge;

  @NonNull
  public final TextView textAlbumItemSubtitle;

  @NonNull
  public final TextView textAlbumItemTitle;

  private ItemAlbumAssetBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout albumThumb,
      @NonNull ImageView imageAlbumIcon, @NonNull TextView textAlbumBadge,
      @NonNull TextView textAlbumItemSubtitle, @NonNull TextView textAlbumItemTitle) {
    this.rootView = rootView;
    this.albumThumb = albumThumb;
    this.imageAlbumIcon = imageAlbumIcon;
    this.textAlbumBadge = textAlbumBadge;
    this.textAlbumItemSubtitle = textAlbumItemSubtitle;
    this.textAlbumItemTitle = textAlbumItemTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAlbumAssetBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no LayoutParams from a container, so use the three-argument
    // form when the view will be placed in a ViewGroup.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAlbumAssetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build LayoutParams for the root. attachToRoot
    // stays false because with true, inflate would return the parent rather than the new view, and
    // bind needs the new view.
    View root = inflater.inflate(R.layout.item_album_asset, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAlbumAssetBinding bind(@NonNull View rootView) {
    // Each failed lookup leaves the block with the id of the missing view.
    int id;
    missingId: {
      id = R.id.album_thumb;
      FrameLayout albumThumb = ViewBindings.findChildViewById(rootView, id);
      if (albumThumb == null) {
        break missingId;
      }

      id = R.id.image_album_icon;
      ImageView imageAlbumIcon = ViewBindings.findChildViewById(rootView, id);
      if (imageAlbumIcon == null) {
        break missingId;
      }

      id = R.id.text_album_badge;
      TextView textAlbumBadge = ViewBindings.findChildViewById(rootView, id);
      if (textAlbumBadge == null) {
        break missingId;
      }

      id = R.id.text_album_item_subtitle;
      TextView textAlbumItemSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (textAlbumItemSubtitle == null) {
        break missingId;
      }

      id = R.id.text_album_item_title;
      TextView textAlbumItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (textAlbumItemTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ItemAlbumAssetBinding((LinearLayout) rootView, albumThumb, imageAlbumIcon,
          textAlbumBadge, textAlbumItemSubtitle, textAlbumItemTitle);
    }
    // Converts the numeric id into its resource name. For example, if album_thumb is found but
    // image_album_icon is not, id still holds R.id.image_album_icon and the message ends with a
    // name of the form package:id/image_album_icon.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
