/*
 * Binds the item_home_health_mind layout, whose LinearLayout root must hold a child with id
 * view_health_progress. inflate creates the layout and passes the root to bind. bind looks up that
 * child and returns a binding with both views, or throws a NullPointerException naming the id it
 * could not find. A returned binding therefore has a non-null progress view.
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

public final class ItemHomeHealthMindBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View viewHealthProgress;

  private ItemHomeHealthMindBinding(@NonNull LinearLayout rootView,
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
  public static ItemHomeHealthMindBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeHealthMindBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the inflated root rather than the parent. If attachToParent is
    // true, parent must be non-null.
    View root = inflater.inflate(R.layout.item_home_health_mind, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeHealthMindBinding bind(@NonNull View rootView) {
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    missingId: {
      id = R.id.view_health_progress;
      View viewHealthProgress = ViewBindings.findChildViewById(rootView, id);
      if (viewHealthProgress == null) {
        break missingId;
      }

      // The cast needs the layout root to be a LinearLayout, or a ClassCastException is thrown.
      return new ItemHomeHealthMindBinding((LinearLayout) rootView, viewHealthProgress);
    }
    // Only a failed lookup gets here. id still holds R.id.view_health_progress, so the message
    // carries that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
