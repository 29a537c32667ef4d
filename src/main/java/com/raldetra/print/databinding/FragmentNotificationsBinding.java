/*
 * Gives typed access to the album screen: a content panel, a GridLayout of items, a pick-image
 * button, a row of filter tabs, and text views for the section title, empty state, selected filter
 * and visible count. inflate builds the tree from the layout resource and always ends in bind.
 * bind resolves the thirteen required children in field order and either returns a complete holder
 * or throws for the first one missing. The root must be a ScrollView.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldetra.print.R;

public final class FragmentNotificationsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout albumContentPanel;

  /**
   * android.widget.GridLayout, so the layout must use the platform class under album_grid. A
   * different GridLayout class would fail the typed lookup.
   */
  @NonNull
  public final GridLayout albumGrid;

  /**
   * Here button_pick_image is a TextView, while the image editor's layout binds the same ID as an
   * ImageView. Each holder only checks the type in its own layout.
   */
  @NonNull
  public final TextView buttonPickImage;

  @NonNull
  public final LinearLayout filterTabs;

  /**
   * The tabs are stored both individually and, through filterTabs, as their container. Any code
   * that changes the tabs can reach them either way.
   */
  @NonNull
  public final TextView tabAll;

  @NonNull
  public final TextView tabCode;

  @NonNull
  public final TextView tabDocument;

  @NonNull
  public final TextView tabFavorite;

  @NonNull
  public final TextView tabScreenshot;

  @NonNull
  public final TextView textAlbumSectionTitle;

  @NonNull
  public final TextView textEmptyState;

  @NonNull
  public final TextView textSelectedFilter;

  @NonNull
  public final TextView textVisibleCount;

  /**
   * Private, so every instance comes from bind, which has already rejected any null child.
   */
  private FragmentNotificationsBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout albumContentPanel, @NonNull GridLayout albumGrid,
      @NonNull TextView buttonPickImage, @NonNull LinearLayout filterTabs, @NonNull TextView tabAll,
      @NonNull TextView tabCode, @NonNull TextView tabDocument, @NonNull TextView tabFavorite,
      @NonNull TextView tabScreenshot, @NonNull TextView textAlbumSectionTitle,
      @NonNull TextView textEmptyState, @NonNull TextView textSelectedFilter,
      @NonNull TextView textVisibleCount) {
    this.rootView = rootView;
    this.albumContentPanel = albumContentPanel;
    this.albumGrid = albumGrid;
    this.buttonPickImage = buttonPickImage;
    this.filterTabs = filterTabs;
    this.tabAll = tabAll;
    this.tabCode = tabCode;
    this.tabDocument = tabDocument;
    this.tabFavorite = tabFavorite;
    this.tabScreenshot = tabScreenshot;
    this.textAlbumSectionTitle = textAlbumSectionTitle;
    this.textEmptyState = textEmptyState;
    this.textSelectedFilter = textSelectedFilter;
    this.textVisibleCount = textVisibleCount;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNotificationsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNotificationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout's root. Attachment, if requested, follows
    // as a separate addView call.
    View root = inflater.inflate(R.layout.fragment_notifications, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate overloads end here, so a freshly inflated tree and one bound later go through
    // the same required-view checks.
    return bind(root);
  }

  @NonNull
  public static FragmentNotificationsBinding bind(@NonNull View rootView) {
    // Overwritten before each lookup, so the value at a break names the view that was not found.
    int id;
    missingId: {
      id = R.id.album_content_panel;
      LinearLayout albumContentPanel = ViewBindings.findChildViewById(rootView, id);
      if (albumContentPanel == null) {
        break missingId;
      }

      id = R.id.album_grid;
      GridLayout albumGrid = ViewBindings.findChildViewById(rootView, id);
      if (albumGrid == null) {
        break missingId;
      }

      id = R.id.button_pick_image;
      TextView buttonPickImage = ViewBindings.findChildViewById(rootView, id);
      if (buttonPickImage == null) {
        break missingId;
      }

      id = R.id.filter_tabs;
      LinearLayout filterTabs = ViewBindings.findChildViewById(rootView, id);
      if (filterTabs == null) {
        break missingId;
      }

      // The five tabs are looked up one by one. A layout that drops any tab, even one no code
      // touches, makes bind throw.
      id = R.id.tab_all;
      TextView tabAll = ViewBindings.findChildViewById(rootView, id);
      if (tabAll == null) {
        break missingId;
      }

      id = R.id.tab_code;
      TextView tabCode = ViewBindings.findChildViewById(rootView, id);
      if (tabCode == null) {
        break missingId;
      }

      id = R.id.tab_document;
      TextView tabDocument = ViewBindings.findChildViewById(rootView, id);
      if (tabDocument == null) {
        break missingId;
      }

      id = R.id.tab_favorite;
      TextView tabFavorite = ViewBindings.findChildViewById(rootView, id);
      if (tabFavorite == null) {
        break missingId;
      }

      id = R.id.tab_screenshot;
      TextView tabScreenshot = ViewBindings.findChildViewById(rootView, id);
      if (tabScreenshot == null) {
        break missingId;
      }

      id = R.id.text_album_section_title;
      TextView textAlbumSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (textAlbumSectionTitle == null) {
        break missingId;
      }

      // textEmptyState is required even though it may not be shown. Its absence from the tree
      // still counts as missing.
      id = R.id.text_empty_state;
      TextView textEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (textEmptyState == null) {
        break missingId;
      }

      id = R.id.text_selected_filter;
      TextView textSelectedFilter = ViewBindings.findChildViewById(rootView, id);
      if (textSelectedFilter == null) {
        break missingId;
      }

      id = R.id.text_visible_count;
      TextView textVisibleCount = ViewBindings.findChildViewById(rootView, id);
      if (textVisibleCount == null) {
        break missingId;
      }

      // Runs only after all thirteen lookups succeed. The root cast throws ClassCastException if
      // the layout's root is not a ScrollView.
      return new FragmentNotificationsBinding((ScrollView) rootView, albumContentPanel, albumGrid,
          buttonPickImage, filterTabs, tabAll, tabCode, tabDocument, tabFavorite, tabScreenshot,
          textAlbumSectionTitle, textEmptyState, textSelectedFilter, textVisibleCount);
    }
    // If, for example, tab_favorite were missing, id would still hold its value here, and the
    // message would end in id/tab_favorite.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
