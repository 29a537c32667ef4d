/*
 * Gives typed access to the code-recognition screen's views. inflate builds the view tree from the
 * layout resource and passes its root to bind. bind looks up five required children by ID and
 * stores them, with the root cast to ScrollView, in final fields. Callers can either inflate a
 * fresh tree or bind one that already exists. In both cases a missing child throws an exception,
 * so a half-filled holder is never returned.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldetra.print.R;

public final class FragmentCodeRecognitionBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView buttonBack;

  @NonNull
  public final TextView buttonPickImage;

  @NonNull
  public final TextView buttonTakePhoto;

  @NonNull
  public final ImageView imagePreview;

  @NonNull
  public final TextView textResult;

  /**
   * Private, so every instance comes from bind, which null-checks each argument before calling
   * this.
   */
  private FragmentCodeRecognitionBinding(@NonNull ScrollView rootView,
      @NonNull ImageView buttonBack, @NonNull TextView buttonPickImage,
      @NonNull TextView buttonTakePhoto, @NonNull ImageView imagePreview,
      @NonNull TextView textResult) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.buttonPickImage = buttonPickImage;
    this.buttonTakePhoto = buttonTakePhoto;
    this.imagePreview = imagePreview;
    this.textResult = textResult;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCodeRecognitionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCodeRecognitionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the parent only supplies layout parameters. Attachment is done by
    // hand below, which means bind always gets the layout's own root and not the parent that
    // inflate would return when attaching.
    View root = inflater.inflate(R.layout.fragment_code_recognition, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCodeRecognitionBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up, so after a break it still names the first view that
    // was not found.
    int id;
    // Each lookup breaks out of this labeled block on null, which skips the constructor and falls
    // through to the throw.
    missingId: {
      id = R.id.button_back;
      ImageView buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.button_pick_image;
      TextView buttonPickImage = ViewBindings.findChildViewById(rootView, id);
      if (buttonPickImage == null) {
        break missingId;
      }

      id = R.id.button_take_photo;
      TextView buttonTakePhoto = ViewBindings.findChildViewById(rootView, id);
      if (buttonTakePhoto == null) {
        break missingId;
      }

      id = R.id.image_preview;
      ImageView imagePreview = ViewBindings.findChildViewById(rootView, id);
      if (imagePreview == null) {
        break missingId;
      }

      id = R.id.text_result;
      TextView textResult = ViewBindings.findChildViewById(rootView, id);
      if (textResult == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ScrollView. Any other root type fails here with a
      // ClassCastException, not the missing-view error.
      return new FragmentCodeRecognitionBinding((ScrollView) rootView, buttonBack, buttonPickImage,
          buttonTakePhoto, imagePreview, textResult);
    }
    // Turns the integer ID into a readable name. If text_result were absent, the message would end
    // in id/text_result and not in a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
