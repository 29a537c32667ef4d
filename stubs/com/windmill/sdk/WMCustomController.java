// Stand-in for the WindMill ad SDK: device-data permissions the app grants to the SDK.
package com.windmill.sdk;

public abstract class WMCustomController {
    public boolean isCanUseAppList() {
        return false;
    }

    public boolean isCanUseLocation() {
        return false;
    }

    public boolean isCanUseWriteExternal() {
        return false;
    }

    public boolean isCanUseAndroidId() {
        return false;
    }

    public boolean isCanUseOaid() {
        return false;
    }

    public String getAndroidId() {
        return "";
    }

    public String getDevOaid() {
        return "";
    }
}
