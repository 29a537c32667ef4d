/*
 * Wraps the view tree inflated from layout item_stats_ring_energy and gives typed access to its
 * LinearLayout root and one TextView. Both inflate overloads end in bind, which finds the child
 * and builds the binding, so a binding always holds a non-null text view.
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

public final class ItemStatsRingEnergyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textRingValue;

  private ItemStatsRingEnergyBinding(@NonNull LinearLayout rootView,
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
  public static ItemStatsRingEnergyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStatsRingEnergyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params for the root, but attaching happens
    // below, so attachToParent true with a null parent fails with a NullPointerException.
    View root = inflater.inflate(R.layout.item_stats_ring_energy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStatsRingEnergyBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing ID is reported.
    int id;
    missingId: {
      id = R.id.text_ring_value;
      TextView textRingValue = ViewBindings.findChildViewById(rootView, id);
      if (textRingValue == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root given to bind is not a LinearLayout.
      return new ItemStatsRingEnergyBinding((LinearLayout) rootView, textRingValue);
    }
    // Only reached through the break, with id still naming the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
