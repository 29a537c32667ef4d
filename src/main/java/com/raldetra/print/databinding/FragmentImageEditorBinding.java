/*
 * Gives typed access to the image editor layout: a row of ImageView buttons, a FrameLayout canvas,
 * a custom overlay view drawn over the preview, and a status line. inflate builds the tree from
 * the layout resource and delegates to bind. bind resolves sixteen required children in field
 * order and throws at the first one missing. Only when every lookup passes does it build the
 * holder, whose fields are final and set once in the private constructor. The root is expected to
 * be a ScrollView.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldetra.print.R;
import com.raldetra.print.ui.feature.ImageEditOverlayView;

public final class FragmentImageEditorBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView buttonBack;

  @NonNull
  public final ImageView buttonDraw;

  @NonNull
  public final ImageView buttonFilter;

  @NonNull
  public final ImageView buttonFlipHorizontal;

  @NonNull
  public final ImageView buttonFlipVertical;

  @NonNull
  public final ImageView buttonGrayscale;

  @NonNull
  public final ImageView buttonPickImage;

  @NonNull
  public final ImageView buttonReset;

  @NonNull
  public final ImageView buttonRotateLeft;

  @NonNull
  public final ImageView buttonRotateRight;

  @NonNull
  public final ImageView buttonSaveImage;

  @NonNull
  public final ImageView buttonText;

  @NonNull
  public final FrameLayout editorCanvas;

  /**
   * Typed as the app's ImageEditOverlayView, so the view found under image_overlay must be that
   * class or a subclass, or the lookup assignment fails.
   */
  @NonNull
  public final ImageEditOverlayView imageOverlay;

  @NonNull
  public final ImageView imagePreview;

  @NonNull
  public final TextView textEditorStatus;

  /**
   * Private, so every instance comes from bind. By the time this runs, each of the sixteen
   * children has passed a null check.
   */
  private FragmentImageEditorBinding(@NonNull ScrollView rootView, @NonNull ImageView buttonBack,
      @NonNull ImageView buttonDraw, @NonNull ImageView buttonFilter,
      @NonNull ImageView buttonFlipHorizontal, @NonNull ImageView buttonFlipVertical,
      @NonNull ImageView buttonGrayscale, @NonNull ImageView buttonPickImage,
      @NonNull ImageView buttonReset, @NonNull ImageView buttonRotateLeft,
      @NonNull ImageView buttonRotateRight, @NonNull ImageView buttonSaveImage,
      @NonNull ImageView buttonText, @NonNull FrameLayout editorCanvas,
      @NonNull ImageEditOverlayView imageOverlay, @NonNull ImageView imagePreview,
      @NonNull TextView textEditorStatus) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.buttonDraw = buttonDraw;
    this.buttonFilter = buttonFilter;
    this.buttonFlipHorizontal = buttonFlipHorizontal;
    this.buttonFlipVertical = buttonFlipVertical;
    this.buttonGrayscale = buttonGrayscale;
    this.buttonPickImage = buttonPickImage;
    this.buttonReset = buttonReset;
    this.buttonRotateLeft = buttonRotateLeft;
    this.buttonRotateRight = buttonRotateRight;
    this.buttonSaveImage = buttonSaveImage;
    this.buttonText = buttonText;
    this.editorCanvas = editorCanvas;
    this.imageOverlay = imageOverlay;
    this.imagePreview = imagePreview;
    this.textEditorStatus = textEditorStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentImageEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentImageEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps bind working on the layout's own root. With attachToRoot
    // true, inflate would return the parent, and the casts in bind would not match.
    View root = inflater.inflate(R.layout.fragment_image_editor, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, and this is the only place the view is attached.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentImageEditorBinding bind(@NonNull View rootView) {
    // Reused for every lookup. After a break it holds the first missing ID, which the throw below
    // reports.
    int id;
    // The lookups are independent, but their order decides which ID is reported. If button_draw
    // and text_editor_status were both absent, only button_draw would be named.
    missingId: {
      id = R.id.button_back;
      ImageView buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.button_draw;
      ImageView buttonDraw = ViewBindings.findChildViewById(rootView, id);
      if (buttonDraw == null) {
        break missingId;
      }

      id = R.id.button_filter;
      ImageView buttonFilter = ViewBindings.findChildViewById(rootView, id);
      if (buttonFilter == null) {
        break missingId;
      }

      // Each button is checked one by one, so adding a button to the layout does nothing here
      // until a lookup and a constructor argument are added for it.
      id = R.id.button_flip_horizontal;
      ImageView buttonFlipHorizontal = ViewBindings.findChildViewById(rootView, id);
      if (buttonFlipHorizontal == null) {
        break missingId;
      }

      id = R.id.button_flip_vertical;
      ImageView buttonFlipVertical = ViewBindings.findChildViewById(rootView, id);
      if (buttonFlipVertical == null) {
        break missingId;
      }

      id = R.id.button_grayscale;
      ImageView buttonGrayscale = ViewBindings.findChildViewById(rootView, id);
      if (buttonGrayscale == null) {
        break missingId;
      }

      id = R.id.button_pick_image;
      ImageView buttonPickImage = ViewBindings.findChildViewById(rootView, id);
      if (buttonPickImage == null) {
        break missingId;
      }

      id = R.id.button_reset;
      ImageView buttonReset = ViewBindings.findChildViewById(rootView, id);
      if (buttonReset == null) {
        break missingId;
      }

      id = R.id.button_rotate_left;
      ImageView buttonRotateLeft = ViewBindings.findChildViewById(rootView, id);
      if (buttonRotateLeft == null) {
        break missingId;
      }

      id = R.id.button_rotate_right;
      ImageView buttonRotateRight = ViewBindings.findChildViewById(rootView, id);
      if (buttonRotateRight == null) {
        break missingId;
      }

      id = R.id.button_save_image;
      ImageView buttonSaveImage = ViewBindings.findChildViewById(rootView, id);
      if (buttonSaveImage == null) {
        break missingId;
      }

      id = R.id.button_text;
      ImageView buttonText = ViewBindings.findChildViewById(rootView, id);
      if (buttonText == null) {
        break missingId;
      }

      // editorCanvas and imageOverlay are looked up separately, not through each other. Only their
      // IDs matter, not how they are nested inside the tree.
      id = R.id.editor_canvas;
      FrameLayout editorCanvas = ViewBindings.findChildViewById(rootView, id);
      if (editorCanvas == null) {
        break missingId;
      }

      id = R.id.image_overlay;
      // findChildViewById casts to the declared type, so a plain View under this ID would throw
      // ClassCastException here, not the NullPointerException below.
      ImageEditOverlayView imageOverlay = ViewBindings.findChildViewById(rootView, id);
      if (imageOverlay == null) {
        break missingId;
      }

      id = R.id.image_preview;
      ImageView imagePreview = ViewBindings.findChildViewById(rootView, id);
      if (imagePreview == null) {
        break missingId;
      }

      id = R.id.text_editor_status;
      TextView textEditorStatus = ViewBindings.findChildViewById(rootView, id);
      if (textEditorStatus == null) {
        break missingId;
      }

      // Arguments must stay in the constructor's parameter order. Many of them share the ImageView
      // type, so swapping two would still compile but bind the wrong views.
      return new FragmentImageEditorBinding((ScrollView) rootView, buttonBack, buttonDraw,
          buttonFilter, buttonFlipHorizontal, buttonFlipVertical, buttonGrayscale, buttonPickImage,
          buttonReset, buttonRotateLeft, buttonRotateRight, buttonSaveImage, buttonText,
          editorCanvas, imageOverlay, imagePreview, textEditorStatus);
    }
    // Converts the stored ID into a name such as package:id/button_reset, so the exception message
    // points at the exact missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
