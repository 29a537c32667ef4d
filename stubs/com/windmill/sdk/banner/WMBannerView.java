// Stand-in for the WindMill ad SDK: a banner view that fills itself with a placeholder on load;
// a tap on it is the ad's click.
package com.windmill.sdk.banner;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.windmill.sdk.WMAdSourceStatusListener;
import com.windmill.sdk.base.StandInSupport;
import com.windmill.sdk.models.AdInfo;

import java.util.ArrayList;
import java.util.List;

public class WMBannerView extends FrameLayout {
    private WMBannerAdListener listener;
    private WMAdSourceStatusListener sourceListener;
    private boolean autoAnimation;
    private AdInfo adInfo;
    private boolean destroyed;

    public WMBannerView(Context context) {
        super(context);
    }

    public void setAdListener(WMBannerAdListener listener) {
        this.listener = listener;
    }

    public void setAdSourceStatusListener(WMAdSourceStatusListener listener) {
        this.sourceListener = listener;
    }

    public void setAutoAnimation(boolean autoAnimation) {
        this.autoAnimation = autoAnimation;
    }

    public List<AdInfo> checkValidAdCaches() {
        List<AdInfo> caches = new ArrayList<>();
        if (adInfo != null && !destroyed) caches.add(adInfo);
        return caches;
    }

    /** On the main thread: placeholder added, load success, then shown. */
    public void loadAd(WMBannerAdRequest request) {
        if (destroyed) return;
        AdInfo info = new AdInfo(request.getPlacementId(), request.getUserId());
        // Every load succeeds with a local placeholder, and onAdLoadError, the ad source callbacks
        // and auto-refresh never fire, unlike WindMill, which fetches a creative and can fail.
        StandInSupport.post(() -> {
            if (destroyed) return;
            adInfo = info;
            removeAllViews();
            View placeholder = StandInSupport.placeholder(getContext());
            placeholder.setOnClickListener(v -> {
                if (!destroyed && listener != null) listener.onAdClicked(info);
            });
            addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            if (listener != null) listener.onAdLoadSuccess(request.getPlacementId());
            StandInSupport.post(() -> {
                if (!destroyed && listener != null) listener.onAdShown(info);
            });
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
