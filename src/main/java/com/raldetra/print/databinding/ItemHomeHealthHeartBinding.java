/*
 * Binds the item_home_health_heart layout, whose LinearLayout root must contain one child with id
 * view_health_progress. inflate creates the layout and forwards its root to bind. bind looks up
 * that child and either returns a binding holding both views or throws a NullPointerException
 * whose message names the missing id. A returned binding therefore has a non-null progress view.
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

public final class ItemHomeHealthHeartBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View viewHealthProgress;

  private ItemHomeHealthHeartBinding(@NonNull LinearLayout rootView,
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
  public static ItemHomeHealthHeartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeHealthHeartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the new root, not the parent, so bind receives the right view.
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_home_health_heart, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeHealthHeartBinding bind(@NonNull View rootView) {
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    missingId: {
      id = R.id.view_health_progress;
      View viewHealthProgress = ViewBindings.findChildViewById(rootView, id);
      if (viewHealthProgress == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout, or a ClassCastException is thrown.
      return new ItemHomeHealthHeartBinding((LinearLayout) rootView, viewHealthProgress);
    }
    // This line is reached only when the lookup failed. id still holds R.id.view_health_progress,
    // so the message ends with that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
