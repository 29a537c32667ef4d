/*
 * Connects the dialog_welfare_welcome layout to code: a ScrollView root holding six text views,
 * among them a headline, subtitle, reward title and note, and two actions. inflate builds the tree
 * and bind resolves the six children one after another. The private constructor runs only when
 * every child is present; otherwise bind throws a NullPointerException naming the first missing
 * one.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldetra.print.R;

public final class DialogWelfareWelcomeBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Like every public field here it is final and set once by bind, so a binding always refers to
   * the views of the tree it was built from.
   */
  @NonNull
  public final TextView welcomeGoWelfare;

  @NonNull
  public final TextView welcomeHeadline;

  @NonNull
  public final TextView welcomeLater;

  @NonNull
  public final TextView welcomeRewardNote;

  @NonNull
  public final TextView welcomeRewardTitle;

  @NonNull
  public final TextView welcomeSubtitle;

  private DialogWelfareWelcomeBinding(@NonNull ScrollView rootView,
      @NonNull TextView welcomeGoWelfare, @NonNull TextView welcomeHeadline,
      @NonNull TextView welcomeLater, @NonNull TextView welcomeRewardNote,
      @NonNull TextView welcomeRewardTitle, @NonNull TextView welcomeSubtitle) {
    this.rootView = rootView;
    this.welcomeGoWelfare = welcomeGoWelfare;
    this.welcomeHeadline = welcomeHeadline;
    this.welcomeLater = welcomeLater;
    this.welcomeRewardNote = welcomeRewardNote;
    this.welcomeRewardTitle = welcomeRewardTitle;
    this.welcomeSubtitle = welcomeSubtitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWelfareWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout width and height attributes are not turned into layout
    // params; pass a parent to keep them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWelfareWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached; attaching, when asked, is a separate addView so bind receives the
    // layout root itself.
    View root = inflater.inflate(R.layout.dialog_welfare_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWelfareWelcomeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labelled block lets every failed check jump to one error path. id records which child
    // was being looked up when the jump happened.
    missingId: {
      id = R.id.welcome_go_welfare;
      TextView welcomeGoWelfare = ViewBindings.findChildViewById(rootView, id);
      if (welcomeGoWelfare == null) {
        break missingId;
      }

      id = R.id.welcome_headline;
      TextView welcomeHeadline = ViewBindings.findChildViewById(rootView, id);
      if (welcomeHeadline == null) {
        break missingId;
      }

      id = R.id.welcome_later;
      TextView welcomeLater = ViewBindings.findChildViewById(rootView, id);
      if (welcomeLater == null) {
        break missingId;
      }

      id = R.id.welcome_reward_note;
      TextView welcomeRewardNote = ViewBindings.findChildViewById(rootView, id);
      if (welcomeRewardNote == null) {
        break missingId;
      }

      id = R.id.welcome_reward_title;
      TextView welcomeRewardTitle = ViewBindings.findChildViewById(rootView, id);
      if (welcomeRewardTitle == null) {
        break missingId;
      }

      // Last of the six checks; passing it means every field can be filled.
      id = R.id.welcome_subtitle;
      TextView welcomeSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (welcomeSubtitle == null) {
        break missingId;
      }

      // The ScrollView cast requires the layout's root element to be a ScrollView, or it throws
      // ClassCastException.
      return new DialogWelfareWelcomeBinding((ScrollView) rootView, welcomeGoWelfare,
          welcomeHeadline, welcomeLater, welcomeRewardNote, welcomeRewardTitle,
          welcomeSubtitle);
    }
    // If, say, welcome_later is absent, lookup stops at the third check and the message names
    // welcome_later, even when later children are also absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
