// Stand-in for the WindMill ad SDK: the reward verdict handed to the reward callback.
package com.windmill.sdk.reward;

import java.util.UUID;

public class WMRewardInfo {
    private final boolean reward;
    private final String userId;
    private final String transId = UUID.randomUUID().toString();

    public WMRewardInfo(boolean reward, String userId) {
        this.reward = reward;
        this.userId = userId == null ? "" : userId;
    }

    public boolean isReward() {
        return reward;
    }

    public String getUser_id() {
        return userId;
    }

    public String getTrans_id() {
        return transId;
    }

    public String getThird_trans_id() {
        return "";
    }
}
