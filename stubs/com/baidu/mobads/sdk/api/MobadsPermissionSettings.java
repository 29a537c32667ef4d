// Stand-in for the Baidu ad SDK: records the permission and personalisation switches.
package com.baidu.mobads.sdk.api;

/**
 * Each setter only stores its switch in a private field that nothing reads, unlike the Baidu SDK,
 * whose switches limit the device data it collects.
 */
public final class MobadsPermissionSettings {
    private static volatile boolean readDeviceId = true;
    private static volatile boolean appList = true;
    private static volatile boolean location = true;
    private static volatile boolean storage = true;
    private static volatile boolean oaid = true;
    private static volatile boolean deviceInfo = true;
    private static volatile boolean appUpdate = true;
    private static volatile boolean runningApp = true;
    private static volatile boolean limitPersonalAds;

    private MobadsPermissionSettings() {
    }

    public static void setPermissionReadDeviceID(boolean allowed) {
        readDeviceId = allowed;
    }

    public static void setPermissionAppList(boolean allowed) {
        appList = allowed;
    }

    public static void setPermissionLocation(boolean allowed) {
        location = allowed;
    }

    public static void setPermissionStorage(boolean allowed) {
        storage = allowed;
    }

    public static void setPermissionOAID(boolean allowed) {
        oaid = allowed;
    }

    public static void setPermissionDeviceInfo(boolean allowed) {
        deviceInfo = allowed;
    }

    public static void setPermissionAppUpdate(boolean allowed) {
        appUpdate = allowed;
    }

    public static void setPermissionRunningApp(boolean allowed) {
        runningApp = allowed;
    }

    public static void setLimitPersonalAds(boolean limit) {
        limitPersonalAds = limit;
    }
}
