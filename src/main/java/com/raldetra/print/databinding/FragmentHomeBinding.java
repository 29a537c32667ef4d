/*
 * Gives typed access to the home screen layout, whose root is a FrameLayout. It exposes the
 * settings button, the card containers, a group of daily-bag views and the main content container.
 * inflate creates the tree and hands its root to bind. bind checks every required ID in a fixed
 * order and either returns a fully populated holder or throws. Both inflate overloads end in bind,
 * so a tree built elsewhere goes through the same checks when bound directly.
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

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView buttonSettings;

  @NonNull
  public final LinearLayout cardBatch;

  @NonNull
  public final LinearLayout cardCode;

  @NonNull
  public final LinearLayout cardEdit;

  @NonNull
  public final LinearLayout cardOcr;

  @NonNull
  public final TextView dailyBagAnchor;

  @NonNull
  public final LinearLayout dailyBagFloat;

  @NonNull
  public final TextView dailyBagLabel;

  @NonNull
  public final LinearLayout printHomeContent;

  /**
   * Private, so every instance comes from bind, which has already rejected any null view before
   * this runs.
   */
  private FragmentHomeBinding(@NonNull FrameLayout rootView, @NonNull ImageView buttonSettings,
      @NonNull LinearLayout cardBatch, @NonNull LinearLayout cardCode, @NonNull LinearLayout cardEdit,
      @NonNull LinearLayout cardOcr, @NonNull TextView dailyBagAnchor,
      @NonNull LinearLayout dailyBagFloat, @NonNull TextView dailyBagLabel,
      @NonNull LinearLayout printHomeContent) {
    this.rootView = rootView;
    this.buttonSettings = buttonSettings;
    this.cardBatch = cardBatch;
    this.cardCode = cardCode;
    this.cardEdit = cardEdit;
    this.cardOcr = cardOcr;
    this.dailyBagAnchor = dailyBagAnchor;
    this.dailyBagFloat = dailyBagFloat;
    this.dailyBagLabel = dailyBagLabel;
    this.printHomeContent = printHomeContent;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the call returns the inflated root itself. Adding it to the
    // parent is a separate step that happens only when requested.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      // Done after inflation, so the view already carries the parent's layout parameters when it
      // is added.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Set before each lookup, so a break leaves it pointing at the failing ID.
    int id;
    missingId: {
      id = R.id.button_settings;
      ImageView buttonSettings = ViewBindings.findChildViewById(rootView, id);
      if (buttonSettings == null) {
        break missingId;
      }

      id = R.id.card_batch;
      // findChildViewById returns whatever type the receiving variable declares. If the view under
      // card_batch were not a LinearLayout, this assignment would throw ClassCastException, not
      // the missing-view error.
      LinearLayout cardBatch = ViewBindings.findChildViewById(rootView, id);
      if (cardBatch == null) {
        break missingId;
      }

      id = R.id.card_code;
      LinearLayout cardCode = ViewBindings.findChildViewById(rootView, id);
      if (cardCode == null) {
        break missingId;
      }

      id = R.id.card_edit;
      LinearLayout cardEdit = ViewBindings.findChildViewById(rootView, id);
      if (cardEdit == null) {
        break missingId;
      }

      id = R.id.card_ocr;
      LinearLayout cardOcr = ViewBindings.findChildViewById(rootView, id);
      if (cardOcr == null) {
        break missingId;
      }

      // The three daily-bag views are required like the rest. A layout variant without any one of
      // them makes bind fail outright.
      id = R.id.daily_bag_anchor;
      TextView dailyBagAnchor = ViewBindings.findChildViewById(rootView, id);
      if (dailyBagAnchor == null) {
        break missingId;
      }

      id = R.id.daily_bag_float;
      LinearLayout dailyBagFloat = ViewBindings.findChildViewById(rootView, id);
      if (dailyBagFloat == null) {
        break missingId;
      }

      id = R.id.daily_bag_label;
      TextView dailyBagLabel = ViewBindings.findChildViewById(rootView, id);
      if (dailyBagLabel == null) {
        break missingId;
      }

      id = R.id.print_home_content;
      LinearLayout printHomeContent = ViewBindings.findChildViewById(rootView, id);
      if (printHomeContent == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeed. The root is cast to FrameLayout, so a
      // different root type fails here.
      return new FragmentHomeBinding((FrameLayout) rootView, buttonSettings, cardBatch, cardCode,
          cardEdit, cardOcr, dailyBagAnchor, dailyBagFloat, dailyBagLabel, printHomeContent);
    }
    // Converts the numeric ID to a resource name. A missing print_home_content, for instance, is
    // reported by that name rather than its integer value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
