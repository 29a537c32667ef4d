// Stand-in for the WindMill ad SDK: one native ad item, rendered as a placeholder view; a tap on it
// is the ad's click.
package com.windmill.sdk.natives;

import android.content.Context;
import android.view.View;

import com.windmill.sdk.WindMillError;
import com.windmill.sdk.base.StandInSupport;
import com.windmill.sdk.models.AdInfo;

public class WMNativeAdData {
    public interface NativeAdInteractionListener {
        void onADExposed(AdInfo adInfo);

        void onADClicked(AdInfo adInfo);

        void onADRenderSuccess(AdInfo adInfo, View view, float width, float height);

        void onADError(AdInfo adInfo, WindMillError error);
    }

    private final Context context;
    private final AdInfo adInfo;
    private NativeAdInteractionListener listener;
    private View view;
    private boolean destroyed;

    WMNativeAdData(Context context, AdInfo adInfo) {
        this.context = context;
        this.adInfo = adInfo;
    }

    public void setInteractionListener(NativeAdInteractionListener listener) {
        this.listener = listener;
    }

    public boolean isExpressAd() {
        return true;
    }

    /** The rendered placeholder, or null before render(). */
    public View getExpressAdView() {
        return view;
    }

    /** On the main thread: render success with a 360x180 placeholder, then exposure. */
    public void render() {
        StandInSupport.post(() -> {
            if (destroyed) return;
            if (view == null) {
                view = StandInSupport.placeholder(context);
                view.setOnClickListener(v -> {
                    if (!destroyed && listener != null) listener.onADClicked(adInfo);
                });
            }
            if (listener != null) listener.onADRenderSuccess(adInfo, view, 360f, 180f);
            StandInSupport.post(() -> {
                if (!destroyed && listener != null) listener.onADExposed(adInfo);
            });
        });
    }

    void destroy() {
        destroyed = true;
    }
}
