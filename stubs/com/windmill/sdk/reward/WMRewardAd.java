// Stand-in for the WindMill ad SDK: a rewarded video that loads at once and "plays" for a second.
package com.windmill.sdk.reward;

import android.app.Activity;

import com.windmill.sdk.WMAdSourceStatusListener;
import com.windmill.sdk.base.StandInSupport;
import com.windmill.sdk.models.AdInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WMRewardAd {
    private final WMRewardAdRequest request;
    private final AdInfo adInfo;
    private WMRewardAdListener listener;
    private WMAdSourceStatusListener sourceListener;
    private boolean loaded;
    private boolean shown;
    private boolean destroyed;

    public WMRewardAd(Activity activity, WMRewardAdRequest request) {
        this.request = request;
        this.adInfo = new AdInfo(request.getPlacementId(), request.getUserId());
    }

    public void setRewardedAdListener(WMRewardAdListener listener) {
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
        // Loading never fails in this stub, so onVideoAdLoadError is never called, unlike the real
        // SDK, where a load can end in that error callback.
        StandInSupport.post(() -> {
            if (destroyed) return;
            loaded = true;
            if (listener != null) listener.onVideoAdLoadSuccess(request.getPlacementId());
        });
        return true;
    }

    public boolean isReady() {
        return loaded && !shown && !destroyed;
    }

    /** Play start now; after one second a valid reward, play end and close. */
    public boolean show(Activity activity, HashMap<String, String> options) {
        if (!isReady()) return false;
        shown = true;
        StandInSupport.post(() -> {
            if (!destroyed && listener != null) listener.onVideoAdPlayStart(adInfo);
        });
        StandInSupport.postDelayed(() -> {
            if (destroyed || listener == null) return;
            listener.onVideoRewarded(adInfo, new WMRewardInfo(true, request.getUserId()));
            listener.onVideoAdPlayEnd(adInfo);
            listener.onVideoAdClosed(adInfo);
        }, 1000L);
        return true;
    }

    public void destroy() {
        destroyed = true;
    }
}
