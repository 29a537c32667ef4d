// Stand-in for the WindMill ad SDK: a banner request; size and count travel in the options.
package com.windmill.sdk.banner;

import com.windmill.sdk.WindMillAdRequest;

import java.util.Map;

public class WMBannerAdRequest extends WindMillAdRequest {
    public WMBannerAdRequest(String placementId, String userId, Map<String, Object> options) {
        super(placementId, userId, options);
    }
}
