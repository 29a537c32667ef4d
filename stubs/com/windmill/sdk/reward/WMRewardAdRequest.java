// Stand-in for the WindMill ad SDK: a rewarded-video request.
package com.windmill.sdk.reward;

import com.windmill.sdk.WindMillAdRequest;

import java.util.Map;

public class WMRewardAdRequest extends WindMillAdRequest {
    public WMRewardAdRequest(String placementId, String userId, Map<String, Object> options) {
        super(placementId, userId, options);
    }
}
