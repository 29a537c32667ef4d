/*
 * Holds typed references into a view inflated from layout item_stats_ring_sleep: a LinearLayout
 * root and one TextView. The short inflate overload passes a null parent without attaching, the
 * long one optionally adds the root to the parent, and both hand the root to bind.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldetra.print.R;

public final class ItemStatsRingSleepBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textRingValue;

  private ItemStatsRingSleepBinding(@NonNull LinearLayout rootView,
      @NonNull TextView textRingValue) {
    this.rootView = rootView;
    this.textRingValue = textRingValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStatsRingSleepBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStatsRingSleepBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; it only uses parent for layout params, so the addView
    // below is the single place the root joins the parent.
    View root = inflater.inflate(R.layout.item_stats_ring_sleep, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStatsRingSleepBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing ID is reported.
    int id;
    missingId: {
      id = R.id.text_ring_value;
      TextView textRingValue = ViewBindings.findChildViewById(rootView, id);
      if (textRingValue == null) {
        break missingId;
      }

      // A root of any type other than LinearLayout makes this cast throw ClassCastException.
      return new ItemStatsRingSleepBinding((LinearLayout) rootView, textRingValue);
    }
    // id holds the lookup that failed, so the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
