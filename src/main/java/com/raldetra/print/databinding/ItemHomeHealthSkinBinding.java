/*
 * Binds the item_home_health_skin layout: a LinearLayout root that must contain a child with id
 * view_health_progress. inflate builds the layout and hands its root to bind. bind finds the child
 * and returns a binding holding both views, or throws a NullPointerException whose message names
 * the missing id. A returned binding therefore has a non-null progress view.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldetra.print.R;

public final class ItemHomeHealthSkinBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View viewHealthProgress;

  private ItemHomeHealthSkinBinding(@NonNull LinearLayout rootView,
      @NonNull View viewHealthProgress) {
    this.rootView = rootView;
    this.viewHealthProgress = viewHealthProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomeHealthSkinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeHealthSkinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the new root, not the parent, goes to bind. parent must be
    // non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_home_health_skin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeHealthSkinBinding bind(@NonNull View rootView) {
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    missingId: {
      id = R.id.view_health_progress;
      View viewHealthProgress = ViewBindings.findChildViewById(rootView, id);
      if (viewHealthProgress == null) {
        break missingId;
      }

      // Requires the root to be a LinearLayout, or a ClassCastException is thrown.
      return new ItemHomeHealthSkinBinding((LinearLayout) rootView, viewHealthProgress);
    }
    // Reached only after a failed lookup, with id still set to R.id.view_health_progress, so the
    // message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
