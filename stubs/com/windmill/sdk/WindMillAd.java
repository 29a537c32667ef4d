// Stand-in for the WindMill ad SDK: records settings and reports a successful start on the main thread.
package com.windmill.sdk;

import android.content.Context;

import com.windmill.sdk.base.StandInSupport;

import java.util.HashMap;
import java.util.Map;

public final class WindMillAd {
    public interface WindMillAdInitListener {
        void onInitSuccess();

        void onInitFailed(int errorCode, String message);
    }

    private static final WindMillAd INSTANCE = new WindMillAd();

    private final Map<String, String> customMap = new HashMap<>();
    private int userAge;
    private boolean adult;
    private boolean personalizedAdvertisingOn;
    private WindMillUserAgeStatus ageRestrictedStatus;
    private WindMillConsentStatus consentStatus;
    private WMNetworkInitListener networkInitListener;
    private String appId;
    private WMAdConfig config;
    private volatile boolean started;

    private WindMillAd() {
    }

    public static WindMillAd sharedAds() {
        return INSTANCE;
    }

    public static String getVersion() {
        // A fixed string, not the version of any real SDK.
        return "0.0.0";
    }

    public void setUserAge(int age) {
        userAge = age;
    }

    public void setAdult(boolean isAdult) {
        adult = isAdult;
    }

    public void setPersonalizedAdvertisingOn(boolean on) {
        personalizedAdvertisingOn = on;
    }

    public void setIsAgeRestrictedUser(WindMillUserAgeStatus status) {
        ageRestrictedStatus = status;
    }

    public void setUserGDPRConsentStatus(WindMillConsentStatus status) {
        consentStatus = status;
    }

    public void setNetworkInitListener(WMNetworkInitListener listener) {
        networkInitListener = listener;
    }

    public synchronized void initCustomMap(Map<String, String> map) {
        customMap.clear();
        if (map != null) customMap.putAll(map);
    }

    /** Records the app id and config, then reports success from the main thread. */
    public void startWithAppId(Context context, String appId, WMAdConfig config, WindMillAdInitListener listener) {
        this.appId = appId;
        this.config = config;
        // Success is always posted, whatever the app id, context or config, and onInitFailed is
        // never called, unlike WindMill, whose start can fail.
        StandInSupport.post(() -> {
            started = true;
            if (listener != null) listener.onInitSuccess();
        });
    }
}
