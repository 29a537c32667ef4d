// Stand-in for the WindMill ad SDK: a native ad loader that yields placeholder items.
package com.windmill.sdk.natives;

import android.content.Context;

import com.windmill.sdk.WMAdSourceStatusListener;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.base.StandInSupport;
import com.windmill.sdk.models.AdInfo;

import java.util.ArrayList;
import java.util.List;

public class WMNativeAd {
    public interface NativeAdLoadListener {
        void onFeedAdLoad(String placementId);

        void onError(WindMillError error, String placementId);
    }

    private final Context context;
    private final WMNativeAdRequest request;
    private final AdInfo adInfo;
    private final List<WMNativeAdData> dataList = new ArrayList<>();
    private WMAdSourceStatusListener sourceListener;
    private boolean destroyed;

    public WMNativeAd(Context context, WMNativeAdRequest request) {
        this.context = context;
        this.request = request;
        this.adInfo = new AdInfo(request.getPlacementId(), request.getUserId());
    }

    public void setAdSourceStatusListener(WMAdSourceStatusListener listener) {
        this.sourceListener = listener;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public List<AdInfo> checkValidAdCaches() {
        List<AdInfo> caches = new ArrayList<>();
        if (!dataList.isEmpty() && !destroyed) caches.add(adInfo);
        return caches;
    }

    /** Loads asynchronously: the items are ready when onFeedAdLoad arrives on the main thread. */
    public boolean loadAd(NativeAdLoadListener listener) {
        if (destroyed) return false;
        // Loading never fails in this stub, so onError is never called, unlike the real SDK, where
        // a load can end in that error callback.
        StandInSupport.post(() -> {
            if (destroyed) return;
            dataList.clear();
            for (int i = 0; i < request.adCount(); i++) {
                dataList.add(new WMNativeAdData(context, adInfo));
            }
            if (listener != null) listener.onFeedAdLoad(request.getPlacementId());
        });
        return true;
    }

    public List<WMNativeAdData> getNativeADDataList() {
        return new ArrayList<>(dataList);
    }

    public void destroy() {
        destroyed = true;
        for (WMNativeAdData data : dataList) data.destroy();
    }
}
