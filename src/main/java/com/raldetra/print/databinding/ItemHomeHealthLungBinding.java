/*
 * Binds the item_home_health_lung layout: a LinearLayout root that must contain a child view with
 * id view_health_progress. inflate builds the layout and passes the root to bind. bind finds the
 * child and returns a binding, or throws a NullPointerException naming the missing id. A returned
 * binding therefore has a non-null progress view.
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

public final class ItemHomeHealthLungBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View viewHealthProgress;

  private ItemHomeHealthLungBinding(@NonNull LinearLayout rootView,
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
  public static ItemHomeHealthLungBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeHealthLungBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build LayoutParams. false keeps inflate returning the new root,
    // and a null parent with attachToParent set to true fails in addView.
    View root = inflater.inflate(R.layout.item_home_health_lung, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeHealthLungBinding bind(@NonNull View rootView) {
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    missingId: {
      id = R.id.view_health_progress;
      View viewHealthProgress = ViewBindings.findChildViewById(rootView, id);
      if (viewHealthProgress == null) {
        break missingId;
      }

      // Casting requires a LinearLayout root; any other root type throws ClassCastException.
      return new ItemHomeHealthLungBinding((LinearLayout) rootView, viewHealthProgress);
    }
    // Reached only after a failed lookup. Because only one id is checked, the message always names
    // view_health_progress.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
