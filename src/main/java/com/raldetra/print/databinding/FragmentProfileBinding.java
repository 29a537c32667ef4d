/*
 * Binds the profile screen layout to typed view references, so callers reach each widget through a
 * field instead of looking it up by id. Either inflate overload builds the view tree from
 * R.layout.fragment_profile and passes its root to bind. bind looks up twenty-three required
 * children in a fixed order, then either returns a fully populated instance or throws, naming the
 * first missing id. Five of those children are included menu rows, and each is wrapped in its own
 * row binding. Instances hold no state beyond the references captured at construction.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldetra.print.R;

/**
 * Implements ViewBinding so code that only knows the interface can still reach the root through
 * getRoot.
 */
public final class FragmentProfileBinding implements ViewBinding {
  /**
   * Kept private, with getRoot as its only accessor; bind guarantees it is the same view whose
   * children populated the public fields.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public field is final and non-null for the life of the instance, because the only
   * constructor call sits after all lookups in bind have passed their null checks.
   */
  @NonNull
  public final TextView btnBindInvitation;

  @NonNull
  public final Button btnCopyInviteCode;

  @NonNull
  public final TextView btnInvitedPeople;

  @NonNull
  public final Button btnWithdraw;

  @NonNull
  public final ImageView imageAvatar;

  @NonNull
  public final CardView invitationCard;

  @NonNull
  public final LinearLayout invitationCodeRow;

  @NonNull
  public final LinearLayout llTodayCoins;

  /**
   * Unlike the plain widgets, the five menu fields hold nested binding objects for included rows,
   * and the rows' own widgets are reached through those objects rather than through this class.
   */
  @NonNull
  public final ItemProfileMenuCacheBinding menuCache;

  @NonNull
  public final ItemProfileMenuExportBinding menuExport;

  @NonNull
  public final ItemProfileMenuFavoritesBinding menuFavorites;

  @NonNull
  public final ItemProfileMenuHistoryBinding menuHistory;

  @NonNull
  public final ItemProfileMenuPrivacyBinding menuPrivacy;

  @NonNull
  public final LinearLayout profileHeader;

  @NonNull
  public final TextView textFavoriteCount;

  @NonNull
  public final TextView textProfileName;

  @NonNull
  public final TextView textSavedCount;

  @NonNull
  public final TextView textTodayCount;

  @NonNull
  public final TextView tvBalance;

  @NonNull
  public final TextView tvInvitationRules;

  @NonNull
  public final TextView tvInvitationRulesTitle;

  @NonNull
  public final TextView tvMyInviteCode;

  @NonNull
  public final TextView tvMyTodayCoins;

  /**
   * Private, so bind is the only way to obtain an instance; it copies each argument straight into
   * its field without checks, relying on bind having rejected nulls first.
   */
  private FragmentProfileBinding(@NonNull ScrollView rootView, @NonNull TextView btnBindInvitation,
      @NonNull Button btnCopyInviteCode, @NonNull TextView btnInvitedPeople,
      @NonNull Button btnWithdraw, @NonNull ImageView imageAvatar, @NonNull CardView invitationCard,
      @NonNull LinearLayout invitationCodeRow, @NonNull LinearLayout llTodayCoins,
      @NonNull ItemProfileMenuCacheBinding menuCache,
      @NonNull ItemProfileMenuExportBinding menuExport,
      @NonNull ItemProfileMenuFavoritesBinding menuFavorites,
      @NonNull ItemProfileMenuHistoryBinding menuHistory,
      @NonNull ItemProfileMenuPrivacyBinding menuPrivacy, @NonNull LinearLayout profileHeader,
      @NonNull TextView textFavoriteCount, @NonNull TextView textProfileName,
      @NonNull TextView textSavedCount, @NonNull TextView textTodayCount,
      @NonNull TextView tvBalance, @NonNull TextView tvInvitationRules,
      @NonNull TextView tvInvitationRulesTitle, @NonNull TextView tvMyInviteCode,
      @NonNull TextView tvMyTodayCoins) {
    this.rootView = rootView;
    this.btnBindInvitation = btnBindInvitation;
    this.btnCopyInviteCode = btnCopyInviteCode;
    this.btnInvitedPeople = btnInvitedPeople;
    this.btnWithdraw = btnWithdraw;
    this.imageAvatar = imageAvatar;
    this.invitationCard = invitationCard;
    this.invitationCodeRow = invitationCodeRow;
    this.llTodayCoins = llTodayCoins;
    this.menuCache = menuCache;
    this.menuExport = menuExport;
    this.menuFavorites = menuFavorites;
    this.menuHistory = menuHistory;
    this.menuPrivacy = menuPrivacy;
    this.profileHeader = profileHeader;
    this.textFavoriteCount = textFavoriteCount;
    this.textProfileName = textProfileName;
    this.textSavedCount = textSavedCount;
    this.textTodayCount = textTodayCount;
    this.tvBalance = tvBalance;
    this.tvInvitationRules = tvInvitationRules;
    this.tvInvitationRulesTitle = tvInvitationRulesTitle;
    this.tvMyInviteCode = tvMyInviteCode;
    this.tvMyTodayCoins = tvMyTodayCoins;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params for the root, while false keeps the
    // inflater from attaching it. With attachment on, inflate would return the parent instead of
    // the layout root that bind needs.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Attachment happens before binding, so if bind throws for a missing view, the root stays
    // added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported below.
    int id;
    // A successful pass leaves the block through the return inside it; only a break reaches the
    // code after the block.
    missingId: {
      id = R.id.btn_bind_invitation;
      TextView btnBindInvitation = ViewBindings.findChildViewById(rootView, id);
      if (btnBindInvitation == null) {
        break missingId;
      }

      id = R.id.btn_copy_invite_code;
      Button btnCopyInviteCode = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyInviteCode == null) {
        break missingId;
      }

      id = R.id.btn_invited_people;
      TextView btnInvitedPeople = ViewBindings.findChildViewById(rootView, id);
      if (btnInvitedPeople == null) {
        break missingId;
      }

      id = R.id.btn_withdraw;
      Button btnWithdraw = ViewBindings.findChildViewById(rootView, id);
      if (btnWithdraw == null) {
        break missingId;
      }

      id = R.id.image_avatar;
      ImageView imageAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imageAvatar == null) {
        break missingId;
      }

      id = R.id.invitation_card;
      CardView invitationCard = ViewBindings.findChildViewById(rootView, id);
      if (invitationCard == null) {
        break missingId;
      }

      id = R.id.invitation_code_row;
      LinearLayout invitationCodeRow = ViewBindings.findChildViewById(rootView, id);
      if (invitationCodeRow == null) {
        break missingId;
      }

      id = R.id.ll_today_coins;
      LinearLayout llTodayCoins = ViewBindings.findChildViewById(rootView, id);
      if (llTodayCoins == null) {
        break missingId;
      }

      id = R.id.menu_cache;
      // Included rows are fetched as plain View and handed to their row binding; a null here still
      // reports menu_cache by its id.
      View menuCache = ViewBindings.findChildViewById(rootView, id);
      if (menuCache == null) {
        break missingId;
      }
      // Wrapping happens immediately, before later lookups, so anything the row binding's bind
      // raises surfaces before the remaining fields are checked.
      ItemProfileMenuCacheBinding binding_menuCache = ItemProfileMenuCacheBinding.bind(menuCache);

      id = R.id.menu_export;
      View menuExport = ViewBindings.findChildViewById(rootView, id);
      if (menuExport == null) {
        break missingId;
      }
      ItemProfileMenuExportBinding binding_menuExport = ItemProfileMenuExportBinding.bind(menuExport);

      id = R.id.menu_favorites;
      View menuFavorites = ViewBindings.findChildViewById(rootView, id);
      if (menuFavorites == null) {
        break missingId;
      }
      ItemProfileMenuFavoritesBinding binding_menuFavorites = ItemProfileMenuFavoritesBinding.bind(menuFavorites);

      id = R.id.menu_history;
      View menuHistory = ViewBindings.findChildViewById(rootView, id);
      if (menuHistory == null) {
        break missingId;
      }
      ItemProfileMenuHistoryBinding binding_menuHistory = ItemProfileMenuHistoryBinding.bind(menuHistory);

      id = R.id.menu_privacy;
      View menuPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (menuPrivacy == null) {
        break missingId;
      }
      ItemProfileMenuPrivacyBinding binding_menuPrivacy = ItemProfileMenuPrivacyBinding.bind(menuPrivacy);

      id = R.id.profile_header;
      LinearLayout profileHeader = ViewBindings.findChildViewById(rootView, id);
      if (profileHeader == null) {
        break missingId;
      }

      id = R.id.text_favorite_count;
      TextView textFavoriteCount = ViewBindings.findChildViewById(rootView, id);
      if (textFavoriteCount == null) {
        break missingId;
      }

      id = R.id.text_profile_name;
      TextView textProfileName = ViewBindings.findChildViewById(rootView, id);
      if (textProfileName == null) {
        break missingId;
      }

      id = R.id.text_saved_count;
      TextView textSavedCount = ViewBindings.findChildViewById(rootView, id);
      if (textSavedCount == null) {
        break missingId;
      }

      id = R.id.text_today_count;
      TextView textTodayCount = ViewBindings.findChildViewById(rootView, id);
      if (textTodayCount == null) {
        break missingId;
      }

      id = R.id.tv_balance;
      TextView tvBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvBalance == null) {
        break missingId;
      }

      id = R.id.tv_invitation_rules;
      TextView tvInvitationRules = ViewBindings.findChildViewById(rootView, id);
      if (tvInvitationRules == null) {
        break missingId;
      }

      id = R.id.tv_invitation_rules_title;
      TextView tvInvitationRulesTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvInvitationRulesTitle == null) {
        break missingId;
      }

      id = R.id.tv_my_invite_code;
      TextView tvMyInviteCode = ViewBindings.findChildViewById(rootView, id);
      if (tvMyInviteCode == null) {
        break missingId;
      }

      id = R.id.tv_my_today_coins;
      TextView tvMyTodayCoins = ViewBindings.findChildViewById(rootView, id);
      if (tvMyTodayCoins == null) {
        break missingId;
      }

      // The cast to ScrollView runs only after every child was found, so a root of another type
      // fails here with ClassCastException rather than with the missing-view message.
      return new FragmentProfileBinding((ScrollView) rootView, btnBindInvitation, btnCopyInviteCode,
          btnInvitedPeople, btnWithdraw, imageAvatar, invitationCard, invitationCodeRow,
          llTodayCoins, binding_menuCache, binding_menuExport, binding_menuFavorites,
          binding_menuHistory, binding_menuPrivacy, profileHeader, textFavoriteCount,
          textProfileName, textSavedCount, textTodayCount, tvBalance, tvInvitationRules,
          tvInvitationRulesTitle, tvMyInviteCode, tvMyTodayCoins);
    }
    // Turns the numeric id into its full resource name in package:type/entry form, making the
    // message readable; id still holds the value assigned just before the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is an unchecked NullPointerException, so callers that want to survive a layout
    // mismatch must catch it explicitly.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
