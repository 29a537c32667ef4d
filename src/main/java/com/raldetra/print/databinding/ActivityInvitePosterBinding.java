/*
 * Holds typed references to the seven views of the activity_invite_poster layout. inflate creates
 * the layout and hands its root to bind, which resolves each id in turn and either returns a
 * complete instance or throws a NullPointerException naming the first id that could not be found.
 * The root is cast to LinearLayout, so the layout's top element must be one.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldetra.print.R;

public final class ActivityInvitePosterBinding implements ViewBinding {
  /**
   * The layout root; getRoot returns this same object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView posterBack;

  @NonNull
  public final LinearLayout posterBackgroundChoices;

  @NonNull
  public final RelativeLayout posterHeader;

  /**
   * bind only locates this RecyclerView; it shows no items until the caller gives it an adapter
   * and a layout manager.
   */
  @NonNull
  public final RecyclerView posterPreview;

  @NonNull
  public final TextView posterSave;

  @NonNull
  public final TextView posterShare;

  @NonNull
  public final TextView posterStatus;

  /**
   * Private so every instance comes from bind with all views present; the parameter order mirrors
   * the constructor call in bind.
   */
  private ActivityInvitePosterBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView posterBack, @NonNull LinearLayout posterBackgroundChoices,
      @NonNull RelativeLayout posterHeader, @NonNull RecyclerView posterPreview,
      @NonNull TextView posterSave, @NonNull TextView posterShare, @NonNull TextView posterStatus) {
    this.rootView = rootView;
    this.posterBack = posterBack;
    this.posterBackgroundChoices = posterBackgroundChoices;
    this.posterHeader = posterHeader;
    this.posterPreview = posterPreview;
    this.posterSave = posterSave;
    this.posterShare = posterShare;
    this.posterStatus = posterStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInvitePosterBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so no parent layout parameters are applied and the view stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInvitePosterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that bind receives the layout root rather than the parent;
    // attachment, when asked for, happens separately below with a parent that must be non-null.
    View root = inflater.inflate(R.layout.activity_invite_poster, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInvitePosterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Any failed lookup leaves this block early with id still set to that view's id, reaching the
    // throw instead of the return.
    missingId: {
      id = R.id.poster_back;
      ImageView posterBack = ViewBindings.findChildViewById(rootView, id);
      if (posterBack == null) {
        break missingId;
      }

      id = R.id.poster_background_choices;
      LinearLayout posterBackgroundChoices = ViewBindings.findChildViewById(rootView, id);
      if (posterBackgroundChoices == null) {
        break missingId;
      }

      id = R.id.poster_header;
      RelativeLayout posterHeader = ViewBindings.findChildViewById(rootView, id);
      if (posterHeader == null) {
        break missingId;
      }

      id = R.id.poster_preview;
      RecyclerView posterPreview = ViewBindings.findChildViewById(rootView, id);
      if (posterPreview == null) {
        break missingId;
      }

      id = R.id.poster_save;
      TextView posterSave = ViewBindings.findChildViewById(rootView, id);
      if (posterSave == null) {
        break missingId;
      }

      id = R.id.poster_share;
      TextView posterShare = ViewBindings.findChildViewById(rootView, id);
      if (posterShare == null) {
        break missingId;
      }

      id = R.id.poster_status;
      TextView posterStatus = ViewBindings.findChildViewById(rootView, id);
      if (posterStatus == null) {
        break missingId;
      }

      // A root of a type other than LinearLayout throws ClassCastException here.
      return new ActivityInvitePosterBinding((LinearLayout) rootView, posterBack,
          posterBackgroundChoices, posterHeader, posterPreview, posterSave, posterShare,
          posterStatus);
    }
    // Converts the failing numeric id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
