// Stand-in for the WindMill ad SDK: a splash that shows an "Ad" placeholder and closes after 1.5 s;
// a tap on the placeholder is the ad's click.
package com.windmill.sdk.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.windmill.sdk.WMAdSourceStatusListener;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.base.StandInSupport;
import com.windmill.sdk.models.AdInfo;

import java.util.ArrayList;
import java.util.List;

public class WMSplashAd {
    private final Activity activity;
    private final WMSplashAdRequest request;
    private final AdInfo adInfo;
    private WMSplashAdListener listener;
    private WMAdSourceStatusListener sourceListener;
    private View placeholder;
    private boolean loaded;
    private boolean destroyed;

    public WMSplashAd(Activity activity, WMSplashAdRequest request) {
        this.activity = activity;
        this.request = request;
        this.adInfo = new AdInfo(request.getPlacementId(), request.getUserId());
    }

    public void setSplashADListener(WMSplashAdListener listener) {
        this.listener = listener;
    }

    public void setAdSourceStatusListener(WMAdSourceStatusListener listener) {
        this.sourceListener = listener;
    }

    public List<AdInfo> checkValidAdCaches() {
        List<AdInfo> caches = new ArrayList<>();
        if (loaded && !destroyed) caches.add(adInfo);
        return caches;
    }

    /** Loads asynchronously: the load-success callback arrives on the main thread. */
    public void loadAdOnly() {
        if (destroyed) return;
        // Loading never fails in this stub, so onSplashAdFailToLoad is never called, unlike the
        // real SDK, where a load can end in that error callback; the only failure reported is
        // onSplashAdFailToPresent from showAd.
        StandInSupport.post(() -> {
            if (destroyed) return;
            loaded = true;
            if (listener != null) listener.onSplashAdSuccessLoad(request.getPlacementId());
        });
    }

    /** Adds the placeholder to the container, reports the show, and closes 1.5 s later. */
    public void showAd(ViewGroup container) {
        if (destroyed) return;
        if (!loaded || container == null) {
            StandInSupport.post(() -> {
                if (!destroyed && listener != null) listener.onSplashAdFailToPresent(
                        new WindMillError(-1, "splash not loaded or no container"), request.getPlacementId());
            });
            return;
        }
        placeholder = StandInSupport.placeholder(activity);
        placeholder.setOnClickListener(v -> {
            if (!destroyed && listener != null) listener.onSplashAdClicked(adInfo);
        });
        container.addView(placeholder, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        StandInSupport.post(() -> {
            if (!destroyed && listener != null) listener.onSplashAdSuccessPresent(adInfo);
        });
        StandInSupport.postDelayed(() -> {
            if (!destroyed && listener != null) listener.onSplashClosed(adInfo, null);
        }, 1500L);
    }

    public void destroy() {
        destroyed = true;
        if (placeholder != null && placeholder.getParent() instanceof ViewGroup) {
            ((ViewGroup) placeholder.getParent()).removeView(placeholder);
        }
        placeholder = null;
    }
}
