// Stand-in for the ByteDance ad SDK: only the state queries the app logs; no network SDK is present.
package com.bytedance.sdk.openadsdk;

public final class TTAdSdk {
    private static final TTAdManager MANAGER = () -> "0.0.0";

    private TTAdSdk() {
    }

    public static boolean isSdkReady() {
        return false;
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
