// Stand-in for the WindMill ad SDK: a native (feed) ad request.
package com.windmill.sdk.natives;

import com.windmill.sdk.WindMillAdRequest;

import java.util.Map;

public class WMNativeAdRequest extends WindMillAdRequest {
    private final int adCount;

    public WMNativeAdRequest(String placementId, String userId, int adCount, Map<String, Object> options) {
        super(placementId, userId, options);
        this.adCount = Math.max(adCount, 1);
    }

    int adCount() {
        return adCount;
    }
}
