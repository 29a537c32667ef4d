/*
 * Holds typed references to the views of the activity_invite_people layout so callers avoid
 * repeated lookups. inflate builds the layout and passes its root to bind, which looks up each
 * required child by id in a fixed order and either returns a fully populated instance or throws
 * naming the first missing id. bind casts the root to LinearLayout, so the layout's root element
 * must be one. All fields are final and set once in the private constructor, so instances come
 * only from bind.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldetra.print.R;

public final class ActivityInvitePeopleBinding implements ViewBinding {
  /**
   * Returned by getRoot; filled from the view passed to bind, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public view field is final and non-null once bind returns; its declared type must match
   * the element in the layout, or the assignment inside bind throws ClassCastException.
   */
  @NonNull
  public final ImageView invitesBack;

  @NonNull
  public final LinearLayout invitesEmpty;

  @NonNull
  public final TextView invitesEmptyText;

  /**
   * The only RelativeLayout here; changing its element type in the layout requires changing this
   * declaration and the local variable in bind.
   */
  @NonNull
  public final RelativeLayout invitesHeader;

  @NonNull
  public final TextView invitesMore;

  @NonNull
  public final LinearLayout invitesRows;

  @NonNull
  public final TextView invitesRules;

  @NonNull
  public final LinearLayout invitesRulesCard;

  @NonNull
  public final TextView invitesStatus;

  @NonNull
  public final TextView invitesTotal;

  @NonNull
  public final TextView promotionDirect;

  @NonNull
  public final LinearLayout promotionEarnings;

  @NonNull
  public final LinearLayout promotionFans;

  @NonNull
  public final TextView promotionFriendsTitle;

  @NonNull
  public final TextView promotionIncome;

  @NonNull
  public final LinearLayout promotionMaterials;

  /**
   * Declared as ScrollView, so the layout element with this id must be a ScrollView or a subclass
   * of it.
   */
  @NonNull
  public final ScrollView promotionScroll;

  @NonNull
  public final TextView promotionStart;

  @NonNull
  public final TextView promotionToday;

  @NonNull
  public final LinearLayout promotionWallet;

  @NonNull
  public final TextView promotionYesterday;

  /**
   * Only bind calls this, after every lookup succeeded, so no argument is null; the parameter
   * order must match the argument order in bind exactly.
   */
  private ActivityInvitePeopleBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView invitesBack, @NonNull LinearLayout invitesEmpty,
      @NonNull TextView invitesEmptyText, @NonNull RelativeLayout invitesHeader,
      @NonNull TextView invitesMore, @NonNull LinearLayout invitesRows,
      @NonNull TextView invitesRules, @NonNull LinearLayout invitesRulesCard,
      @NonNull TextView invitesStatus, @NonNull TextView invitesTotal,
      @NonNull TextView promotionDirect, @NonNull LinearLayout promotionEarnings,
      @NonNull LinearLayout promotionFans, @NonNull TextView promotionFriendsTitle,
      @NonNull TextView promotionIncome, @NonNull LinearLayout promotionMaterials,
      @NonNull ScrollView promotionScroll, @NonNull TextView promotionStart,
      @NonNull TextView promotionToday, @NonNull LinearLayout promotionWallet,
      @NonNull TextView promotionYesterday) {
    this.rootView = rootView;
    this.invitesBack = invitesBack;
    this.invitesEmpty = invitesEmpty;
    this.invitesEmptyText = invitesEmptyText;
    this.invitesHeader = invitesHeader;
    this.invitesMore = invitesMore;
    this.invitesRows = invitesRows;
    this.invitesRules = invitesRules;
    this.invitesRulesCard = invitesRulesCard;
    this.invitesStatus = invitesStatus;
    this.invitesTotal = invitesTotal;
    this.promotionDirect = promotionDirect;
    this.promotionEarnings = promotionEarnings;
    this.promotionFans = promotionFans;
    this.promotionFriendsTitle = promotionFriendsTitle;
    this.promotionIncome = promotionIncome;
    this.promotionMaterials = promotionMaterials;
    this.promotionScroll = promotionScroll;
    this.promotionStart = promotionStart;
    this.promotionToday = promotionToday;
    this.promotionWallet = promotionWallet;
    this.promotionYesterday = promotionYesterday;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInvitePeopleBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a parent and is attached
    // nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInvitePeopleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false to inflate and adding the view afterwards keeps root as the layout's own root;
    // inflate with true would return the parent instead, and bind would then search the wrong
    // view.
    View root = inflater.inflate(R.layout.activity_invite_people, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, or this call throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInvitePeopleBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Breaking out of this labeled block on the first null lookup skips the return and falls
    // through to the exception below.
    missingId: {
      id = R.id.invites_back;
      // findChildViewById searches the views below the root, not the root itself, so the matching
      // view may be nested at any depth.
      ImageView invitesBack = ViewBindings.findChildViewById(rootView, id);
      if (invitesBack == null) {
        break missingId;
      }

      // Lookups run in field order; reordering them only changes which missing id gets reported
      // first.
      id = R.id.invites_empty;
      LinearLayout invitesEmpty = ViewBindings.findChildViewById(rootView, id);
      if (invitesEmpty == null) {
        break missingId;
      }

      id = R.id.invites_empty_text;
      TextView invitesEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (invitesEmptyText == null) {
        break missingId;
      }

      id = R.id.invites_header;
      RelativeLayout invitesHeader = ViewBindings.findChildViewById(rootView, id);
      if (invitesHeader == null) {
        break missingId;
      }

      id = R.id.invites_more;
      TextView invitesMore = ViewBindings.findChildViewById(rootView, id);
      if (invitesMore == null) {
        break missingId;
      }

      id = R.id.invites_rows;
      LinearLayout invitesRows = ViewBindings.findChildViewById(rootView, id);
      if (invitesRows == null) {
        break missingId;
      }

      id = R.id.invites_rules;
      TextView invitesRules = ViewBindings.findChildViewById(rootView, id);
      if (invitesRules == null) {
        break missingId;
      }

      id = R.id.invites_rules_card;
      LinearLayout invitesRulesCard = ViewBindings.findChildViewById(rootView, id);
      if (invitesRulesCard == null) {
        break missingId;
      }

      id = R.id.invites_status;
      TextView invitesStatus = ViewBindings.findChildViewById(rootView, id);
      if (invitesStatus == null) {
        break missingId;
      }

      id = R.id.invites_total;
      TextView invitesTotal = ViewBindings.findChildViewById(rootView, id);
      if (invitesTotal == null) {
        break missingId;
      }

      id = R.id.promotion_direct;
      TextView promotionDirect = ViewBindings.findChildViewById(rootView, id);
      if (promotionDirect == null) {
        break missingId;
      }

      id = R.id.promotion_earnings;
      LinearLayout promotionEarnings = ViewBindings.findChildViewById(rootView, id);
      if (promotionEarnings == null) {
        break missingId;
      }

      id = R.id.promotion_fans;
      LinearLayout promotionFans = ViewBindings.findChildViewById(rootView, id);
      if (promotionFans == null) {
        break missingId;
      }

      id = R.id.promotion_friends_title;
      TextView promotionFriendsTitle = ViewBindings.findChildViewById(rootView, id);
      if (promotionFriendsTitle == null) {
        break missingId;
      }

      id = R.id.promotion_income;
      TextView promotionIncome = ViewBindings.findChildViewById(rootView, id);
      if (promotionIncome == null) {
        break missingId;
      }

      id = R.id.promotion_materials;
      LinearLayout promotionMaterials = ViewBindings.findChildViewById(rootView, id);
      if (promotionMaterials == null) {
        break missingId;
      }

      id = R.id.promotion_scroll;
      ScrollView promotionScroll = ViewBindings.findChildViewById(rootView, id);
      if (promotionScroll == null) {
        break missingId;
      }

      id = R.id.promotion_start;
      TextView promotionStart = ViewBindings.findChildViewById(rootView, id);
      if (promotionStart == null) {
        break missingId;
      }

      id = R.id.promotion_today;
      TextView promotionToday = ViewBindings.findChildViewById(rootView, id);
      if (promotionToday == null) {
        break missingId;
      }

      id = R.id.promotion_wallet;
      LinearLayout promotionWallet = ViewBindings.findChildViewById(rootView, id);
      if (promotionWallet == null) {
        break missingId;
      }

      id = R.id.promotion_yesterday;
      TextView promotionYesterday = ViewBindings.findChildViewById(rootView, id);
      if (promotionYesterday == null) {
        break missingId;
      }

      // A layout root that is not a LinearLayout throws ClassCastException here even when every
      // lookup succeeded.
      return new ActivityInvitePeopleBinding((LinearLayout) rootView, invitesBack, invitesEmpty,
          invitesEmptyText, invitesHeader, invitesMore, invitesRows, invitesRules,
          invitesRulesCard, invitesStatus, invitesTotal, promotionDirect, promotionEarnings,
          promotionFans, promotionFriendsTitle, promotionIncome, promotionMaterials,
          promotionScroll, promotionStart, promotionToday, promotionWallet, promotionYesterday);
    }
    // getResourceName turns the numeric id into its package:type/name form so the message shows a
    // readable id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
