// Stand-in for the WindMill ad SDK: details of a loaded ad, with plain default values.
package com.windmill.sdk.models;

import java.util.UUID;

public class AdInfo {
    private final String placementId;
    private final String userId;
    private final String loadId = UUID.randomUUID().toString();

    public AdInfo(String placementId, String userId) {
        this.placementId = placementId == null ? "" : placementId;
        this.userId = userId == null ? "" : userId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public int getNetworkId() {
        return 0;
    }

    public String getNetworkName() {
        return "stand-in";
    }

    public String getNetworkPlacementId() {
        return placementId;
    }

    public int getAdSourceIndex() {
        return 0;
    }

    public String getLoadId() {
        return loadId;
    }

    public String geteCPM() {
        // Always "0" here, unlike WindMill, which reports the loaded ad's eCPM, so anything
        // multiplied by it comes out zero.
        return "0";
    }

    public String getCurrency() {
        return "CNY";
    }

    public int getBidType() {
        return 0;
    }

    public boolean isHeaderBidding() {
        return false;
    }

    public String getAdid() {
        return "";
    }

    public String getCrid() {
        return "";
    }

    public String getGroupId() {
        return "";
    }

    public String getRuleId() {
        return "";
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "AdInfo{placementId=" + placementId + ", network=" + getNetworkName()
                + ", eCPM=" + geteCPM() + ", loadId=" + loadId + "}";
    }
}
