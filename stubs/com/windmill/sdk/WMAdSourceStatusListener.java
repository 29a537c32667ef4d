// Stand-in for the WindMill ad SDK: per-ad-source bidding and loading callbacks.
package com.windmill.sdk;

import com.windmill.sdk.base.WMAdapterError;
import com.windmill.sdk.models.AdInfo;

public interface WMAdSourceStatusListener {
    void onAdSourceBiddingStart(AdInfo info);

    void onAdSourceBiddingSuccess(AdInfo info);

    void onAdSourceBiddingFailed(AdInfo info, WMAdapterError error);

    void onAdSourceLoadStart(AdInfo info);

    void onAdSourceLoadSuccess(AdInfo info);

    void onAdSourceLoadFailed(AdInfo info, WMAdapterError error);
}
