// Stand-in for the WindMill ad SDK: an interstitial request.
package com.windmill.sdk.interstitial;

import com.windmill.sdk.WindMillAdRequest;

import java.util.Map;

public class WMInterstitialAdRequest extends WindMillAdRequest {
    public WMInterstitialAdRequest(String placementId, String userId, Map<String, Object> options) {
        super(placementId, userId, options);
    }
}
