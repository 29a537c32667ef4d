// Stand-in for the WindMill ad SDK: a splash request.
package com.windmill.sdk.splash;

import com.windmill.sdk.WindMillAdRequest;

import java.util.Map;

public class WMSplashAdRequest extends WindMillAdRequest {
    public WMSplashAdRequest(String placementId, String userId, Map<String, Object> options) {
        super(placementId, userId, options);
    }
}
