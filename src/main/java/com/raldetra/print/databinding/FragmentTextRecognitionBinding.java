/*
 * Binds the text-recognition screen layout to five typed child views under a ScrollView root.
 * Callers either inflate R.layout.fragment_text_recognition or pass an existing root to bind,
 * which resolves each required child by id and throws, naming the first one it cannot find.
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

public final class FragmentTextRecognitionBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView buttonBack;

  @NonNull
  public final TextView buttonPickImage;

  @NonNull
  public final TextView buttonRecognize;

  @NonNull
  public final ImageView imagePreview;

  @NonNull
  public final TextView textResult;

  private FragmentTextRecognitionBinding(@NonNull ScrollView rootView,
      @NonNull ImageView buttonBack, @NonNull TextView buttonPickImage,
      @NonNull TextView buttonRecognize, @NonNull ImageView imagePreview,
      @NonNull TextView textResult) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.buttonPickImage = buttonPickImage;
    this.buttonRecognize = buttonRecognize;
    this.imagePreview = imagePreview;
    this.textResult = textResult;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTextRecognitionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTextRecognitionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; with attachToParent true, the root is added manually
    // afterwards, which requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_text_recognition, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTextRecognitionBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported below.
    int id;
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

      id = R.id.button_recognize;
      TextView buttonRecognize = ViewBindings.findChildViewById(rootView, id);
      if (buttonRecognize == null) {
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

      // Reached only when all five lookups succeed; the ScrollView cast throws ClassCastException
      // for a root of any other type.
      return new FragmentTextRecognitionBinding((ScrollView) rootView, buttonBack, buttonPickImage,
          buttonRecognize, imagePreview, textResult);
    }
    // Resolves id to its resource name for the message; the unchecked exception type means callers
    // are not forced to handle a missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
