// Stand-in for the WindMill ad SDK: an interstitial that loads at once and closes after a second.
package com.windmill.sdk.interstitial;

import android.app.Activity;

import com.windmill.sdk.WMAdSourceStatusListener;
import com.windmill.sdk.base.StandInSupport;
import com.windmill.sdk.models.AdInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WMInterstitialAd {
    private final WMInterstitialAdRequest request;
    private final AdInfo adInfo;
    private WMInterstitialAdListener listener;
    private WMAdSourceStatusListener sourceListener;
    private boolean loaded;
    private boolean shown;
    private boolean destroyed;

    public WMInterstitialAd(Activity activity, WMInterstitialAdRequest request) {
        this.request = request;
        this.adInfo = new AdInfo(request.getPlacementId(), request.getUserId());
    }

    public void setInterstitialAdListener(WMInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void setAdSourceStatusListener(WMAdSourceStatusListener listener) {
        this.sourceListener = listener;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public List<AdInfo> checkValidAdCaches() {
        List<AdInfo> caches = new ArrayList<>();
        if (isReady()) caches.add(adInfo);
        return caches;
    }

    /** Loads asynchronously: the load-success callback arrives on the main thread. */
    public boolean loadAd() {
        if (destroyed) return false;
        // Loading always succeeds with nothing fetched, and neither the ad source listener nor
        // onInterstitialAdLoadError is ever called.
        StandInSupport.post(() -> {
            if (destroyed) return;
            loaded = true;
            if (listener != null) listener.onInterstitialAdLoadSuccess(request.getPlacementId());
        });
        return true;
    }

    public boolean isReady() {
        return loaded && !shown && !destroyed;
    }

    /** Play start now; after one second play end and close. */
    public boolean show(Activity activity, HashMap<String, String> options) {
        if (!isReady()) return false;
        shown = true;
        StandInSupport.post(() -> {
            if (!destroyed && listener != null) listener.onInterstitialAdPlayStart(adInfo);
        });
        // No ad is drawn and the activity is ignored: play end and close fire by themselves after
        // one second, whereas a real interstitial closes when the user dismisses it.
        StandInSupport.postDelayed(() -> {
            if (destroyed || listener == null) return;
            listener.onInterstitialAdPlayEnd(adInfo);
            listener.onInterstitialAdClosed(adInfo);
        }, 1000L);
        return true;
    }

    public void destroy() {
        destroyed = true;
    }
}
