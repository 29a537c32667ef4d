// Stand-in for the ByteDance ad SDK: the manager whose version the app logs.
package com.bytedance.sdk.openadsdk;

public interface TTAdManager {
    String getSDKVersion();
}
