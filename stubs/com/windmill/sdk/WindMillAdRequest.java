// Stand-in for the WindMill ad SDK: common fields of every ad request.
package com.windmill.sdk;

import java.util.HashMap;
import java.util.Map;

public class WindMillAdRequest {
    private final String placementId;
    private final String userId;
    private final Map<String, Object> options;

    public WindMillAdRequest(String placementId, String userId, Map<String, Object> options) {
        this.placementId = placementId == null ? "" : placementId;
        this.userId = userId == null ? "" : userId;
        this.options = options == null ? new HashMap<>() : new HashMap<>(options);
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getUserId() {
        return userId;
    }

    public Map<String, Object> getOptions() {
        return options;
    }
}
