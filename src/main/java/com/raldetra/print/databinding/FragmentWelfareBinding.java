/*
 * Binds the welfare screen layout, rooted in a FrameLayout, to twenty-two typed child references:
 * six buttons, eight text views, three linear layouts, three frame layouts, one image view and one
 * plain view. Both inflate overloads build the tree from R.layout.fragment_welfare and then call
 * bind. bind verifies each child in a fixed order and either returns an instance with every field
 * set or throws, naming the first id it could not find. Field values never change after
 * construction; the class only hands out references.
 */
package com.raldetra.print.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raldetra.print.R;

/**
 * The root type here is FrameLayout, so getRoot and the cast in bind both use FrameLayout.
 */
public final class FragmentWelfareBinding implements ViewBinding {
  /**
   * Private root, returned by getRoot; it is the view bind searched, so every public field lies
   * beneath it.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each field's declared class must match the view carrying that id in the layout, because the
   * generic lookup result is assigned to a typed local. A view of another class with the same id
   * makes bind throw ClassCastException.
   */
  @NonNull
  public final FrameLayout bannerAdContainer;

  @NonNull
  public final Button btnCheckin;

  @NonNull
  public final Button btnShowBanner;

  @NonNull
  public final Button btnShowInterstitial;

  @NonNull
  public final Button btnShowNative;

  @NonNull
  public final Button btnWatchVideo;

  @NonNull
  public final Button btnWelfareWithdraw;

  /**
   * Declared as plain View, so any widget class carrying daily_bag_anchor satisfies the binding;
   * callers needing a specific type must cast it themselves.
   */
  @NonNull
  public final View dailyBagAnchor;

  @NonNull
  public final LinearLayout dailyBagFloat;

  @NonNull
  public final TextView dailyBagLabel;

  @NonNull
  public final ImageView ivMoreWelfareQrcode;

  @NonNull
  public final LinearLayout llMoreWelfare;

  @NonNull
  public final LinearLayout llVideoApkList;

  @NonNull
  public final FrameLayout loadingContainer;

  @NonNull
  public final FrameLayout nativeAdContainer;

  @NonNull
  public final TextView tvBannerCount;

  @NonNull
  public final TextView tvInterstitialCount;

  @NonNull
  public final TextView tvLoadingText;

  @NonNull
  public final TextView tvNativeCount;

  @NonNull
  public final TextView tvVideoCoinCount;

  @NonNull
  public final TextView tvWelfareBalance;

  @NonNull
  public final TextView tvWelfareTodayCoins;

  /**
   * Only bind calls this, after every argument has passed its null check, so the constructor
   * stores each reference as is.
   */
  private FragmentWelfareBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout bannerAdContainer, @NonNull Button btnCheckin,
      @NonNull Button btnShowBanner, @NonNull Button btnShowInterstitial,
      @NonNull Button btnShowNative, @NonNull Button btnWatchVideo,
      @NonNull Button btnWelfareWithdraw, @NonNull View dailyBagAnchor,
      @NonNull LinearLayout dailyBagFloat, @NonNull TextView dailyBagLabel,
      @NonNull ImageView ivMoreWelfareQrcode, @NonNull LinearLayout llMoreWelfare,
      @NonNull LinearLayout llVideoApkList, @NonNull FrameLayout loadingContainer,
      @NonNull FrameLayout nativeAdContainer, @NonNull TextView tvBannerCount,
      @NonNull TextView tvInterstitialCount, @NonNull TextView tvLoadingText,
      @NonNull TextView tvNativeCount, @NonNull TextView tvVideoCoinCount,
      @NonNull TextView tvWelfareBalance, @NonNull TextView tvWelfareTodayCoins) {
    this.rootView = rootView;
    this.bannerAdContainer = bannerAdContainer;
    this.btnCheckin = btnCheckin;
    this.btnShowBanner = btnShowBanner;
    this.btnShowInterstitial = btnShowInterstitial;
    this.btnShowNative = btnShowNative;
    this.btnWatchVideo = btnWatchVideo;
    this.btnWelfareWithdraw = btnWelfareWithdraw;
    this.dailyBagAnchor = dailyBagAnchor;
    this.dailyBagFloat = dailyBagFloat;
    this.dailyBagLabel = dailyBagLabel;
    this.ivMoreWelfareQrcode = ivMoreWelfareQrcode;
    this.llMoreWelfare = llMoreWelfare;
    this.llVideoApkList = llVideoApkList;
    this.loadingContainer = loadingContainer;
    this.nativeAdContainer = nativeAdContainer;
    this.tvBannerCount = tvBannerCount;
    this.tvInterstitialCount = tvInterstitialCount;
    this.tvLoadingText = tvLoadingText;
    this.tvNativeCount = tvNativeCount;
    this.tvVideoCoinCount = tvVideoCoinCount;
    this.tvWelfareBalance = tvWelfareBalance;
    this.tvWelfareTodayCoins = tvWelfareTodayCoins;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWelfareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWelfareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params while attachment is deferred, so inflate returns the
    // FrameLayout root itself rather than the parent.
    View root = inflater.inflate(R.layout.fragment_welfare, parent, false);
    if (attachToParent) {
      // A true flag with a null parent fails here with NullPointerException before bind runs.
      parent.addView(root);
    }
    // Binding follows attachment, so a missing child throws while the root is already inside
    // parent.
    return bind(root);
  }

  @NonNull
  public static FragmentWelfareBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.banner_ad_container;
      FrameLayout bannerAdContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerAdContainer == null) {
        break missingId;
      }

      id = R.id.btn_checkin;
      Button btnCheckin = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckin == null) {
        break missingId;
      }

      id = R.id.btn_show_banner;
      Button btnShowBanner = ViewBindings.findChildViewById(rootView, id);
      if (btnShowBanner == null) {
        break missingId;
      }

      id = R.id.btn_show_interstitial;
      Button btnShowInterstitial = ViewBindings.findChildViewById(rootView, id);
      if (btnShowInterstitial == null) {
        break missingId;
      }

      id = R.id.btn_show_native;
      Button btnShowNative = ViewBindings.findChildViewById(rootView, id);
      if (btnShowNative == null) {
        break missingId;
      }

      id = R.id.btn_watch_video;
      Button btnWatchVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnWatchVideo == null) {
        break missingId;
      }

      id = R.id.btn_welfare_withdraw;
      Button btnWelfareWithdraw = ViewBindings.findChildViewById(rootView, id);
      if (btnWelfareWithdraw == null) {
        break missingId;
      }

      id = R.id.daily_bag_anchor;
      // Looked up as plain View, so only presence is checked for this id, never its widget class.
      View dailyBagAnchor = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.iv_more_welfare_qrcode;
      ImageView ivMoreWelfareQrcode = ViewBindings.findChildViewById(rootView, id);
      if (ivMoreWelfareQrcode == null) {
        break missingId;
      }

      id = R.id.ll_more_welfare;
      LinearLayout llMoreWelfare = ViewBindings.findChildViewById(rootView, id);
      if (llMoreWelfare == null) {
        break missingId;
      }

      id = R.id.ll_video_apk_list;
      LinearLayout llVideoApkList = ViewBindings.findChildViewById(rootView, id);
      if (llVideoApkList == null) {
        break missingId;
      }

      id = R.id.loading_container;
      FrameLayout loadingContainer = ViewBindings.findChildViewById(rootView, id);
      if (loadingContainer == null) {
        break missingId;
      }

      id = R.id.native_ad_container;
      FrameLayout nativeAdContainer = ViewBindings.findChildViewById(rootView, id);
      if (nativeAdContainer == null) {
        break missingId;
      }

      id = R.id.tv_banner_count;
      TextView tvBannerCount = ViewBindings.findChildViewById(rootView, id);
      if (tvBannerCount == null) {
        break missingId;
      }

      id = R.id.tv_interstitial_count;
      TextView tvInterstitialCount = ViewBindings.findChildViewById(rootView, id);
      if (tvInterstitialCount == null) {
        break missingId;
      }

      id = R.id.tv_loading_text;
      TextView tvLoadingText = ViewBindings.findChildViewById(rootView, id);
      if (tvLoadingText == null) {
        break missingId;
      }

      id = R.id.tv_native_count;
      TextView tvNativeCount = ViewBindings.findChildViewById(rootView, id);
      if (tvNativeCount == null) {
        break missingId;
      }

      id = R.id.tv_video_coin_count;
      TextView tvVideoCoinCount = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoCoinCount == null) {
        break missingId;
      }

      id = R.id.tv_welfare_balance;
      TextView tvWelfareBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvWelfareBalance == null) {
        break missingId;
      }

      id = R.id.tv_welfare_today_coins;
      TextView tvWelfareTodayCoins = ViewBindings.findChildViewById(rootView, id);
      if (tvWelfareTodayCoins == null) {
        break missingId;
      }

      // Only reachable once all twenty-two children exist; the FrameLayout cast then rejects a
      // root of any other class with ClassCastException.
      return new FragmentWelfareBinding((FrameLayout) rootView, bannerAdContainer, btnCheckin,
          btnShowBanner, btnShowInterstitial, btnShowNative, btnWatchVideo, btnWelfareWithdraw,
          dailyBagAnchor, dailyBagFloat, dailyBagLabel, ivMoreWelfareQrcode, llMoreWelfare,
          llVideoApkList, loadingContainer, nativeAdContainer, tvBannerCount, tvInterstitialCount,
          tvLoadingText, tvNativeCount, tvVideoCoinCount, tvWelfareBalance, tvWelfareTodayCoins);
    }
    // getResourceName gives the package:type/entry form of the failed id, so the message
    // identifies the child by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    // A plain unchecked exception, so the compiler forces no handling; an inflate call on a
    // mismatched layout passes it on to its caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
