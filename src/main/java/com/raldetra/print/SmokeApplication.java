/*
 * Sets the global context statics, prepares the backend and the crypto session, tracks foreground
 * state, and starts the ad SDK lazily. Every activity resume calls initAdSdkIfNeeded, which goes
 * ahead only on the main thread, in the foreground and with consent. Concurrent requests queue
 * their callbacks under the adInitCallbacks lock and share a single attempt. That attempt first
 * asks for the OAID, then on the main thread stores the device identifier in sDeviceId, starts
 * the SDK through SigmobSdkInitUtil and sets a channel custom map; finishAdInit then releases
 * every queued callback. The device-identifier getters return "" without consent, and otherwise
 * the saved OAID or the cached Android ID. Processes other than the main one get their own WebView
 * data directory.
 */
package com.raldetra.print;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.raldetra.print.ads.AdTrace;
import com.raldetra.print.diagnostics.ErrorLogReporter;
import com.raldetra.print.net.ApiCryptoSessionManager;
import com.raldetra.print.util.InstallInvitationExperiment;
import com.raldetra.print.util.OaidHelper;
import com.raldetra.print.util.PrivacyConsentManager;
import com.raldetra.print.util.SigmobSdkInitUtil;
import com.windmill.sdk.WindMillAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 应用主类
 * 应用程序的入口点，用于全局初始化和管理
 */
public class SmokeApplication extends MultiDexApplication {
    private static final String TAG = "SmokeApplication";
    /**
     * 全局Application上下文（通常不建议长期持有Activity，但Application全局可以）
     */
    public static Context context;
    public static Application instance;
    /**
     * Written on the main thread by the ad init flow and may hold the OAID; volatile so that other
     * threads see the latest value.
     */
    public static volatile String sDeviceId;
    private static volatile boolean inForeground = false; // 应用是否在前台
    public static boolean isInForeground() { return inForeground; }
    /**
     * Activities that are currently resumed; inForeground is recomputed from it and is true only
     * while it is non-empty.
     */
    private final Set<Activity> resumedActivities = new HashSet<>();
    /** 是否已初始化广告 SDK（同意隐私政策后初始化） */
    private volatile boolean adSdkInitialized = false;
    /** 广告 SDK 初始化主线程 Handler */
    private final Handler adInitHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by the adInitCallbacks lock; it stays true from the first accepted request until
     * finishAdInit, so later requests only enqueue their callbacks.
     */
    private boolean adInitInProgress;
    private final List<SigmobSdkInitUtil.InitCallback> adInitCallbacks = new ArrayList<>();

    /**
     * 获取Application实例
     */
    public static Application getInstance() {
        return instance;
    }

    /**
     * 获取缓存的唯一设备ID
     * 已保存OAID时返回OAID；否则返回缓存的AndroidID
     * @param context 上下文
     * @return 唯一ID字符串
     */
    public static String getUniqueID(Context context) {
        // Performs the same lookup as getOaidOrAndroidId: empty without consent, then the saved
        // OAID, then the cached Android ID.
        if (context == null || !PrivacyConsentManager.hasConsent(context)) {
            return "";
        }
        String oaid = OaidHelper.getSavedOaid(context);
        if (!TextUtils.isEmpty(oaid)) {
            return oaid;
        }
        return getCachedAndroidId(context);
    }

    /**
     * 获取隐私同意后的临时设备标识。
     * 优先OAID，若无OAID则尝试使用AndroidID。
     */
    public static String getOaidOrAndroidId(Context context) {
        if (context == null || !PrivacyConsentManager.hasConsent(context)) {
            return "";
        }
        String oaid = OaidHelper.getSavedOaid(context);
        if (!TextUtils.isEmpty(oaid)) {
            return oaid;
        }
        return getCachedAndroidId(context);
    }

    public static String getDeviceIdentifier(Context context) {
        return getOaidOrAndroidId(context);
    }

    /**
     * 获取隐私同意后缓存的临时设备标识。
     */
    public static String getAndroidId(Context context) {
        return getOaidOrAndroidId(context);
    }

    public static String getCachedAndroidId(Context context) {
        if (context == null || !PrivacyConsentManager.hasConsent(context)) {
            return "";
        }
        // Reads only the Android ID that OaidHelper has saved; it does not query the system
        // itself.
        return OaidHelper.getSavedAndroidId(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        instance = this;

        // Application.onCreate runs before any activity is created, so the backend and crypto
        // session are ready before the first screen.
        new UserDataManager(this).prepareUnifiedBackend();
        ApiCryptoSessionManager.init(this);
        // A crash's log is written before the process dies; logs and ad traces left by an earlier
        // run are sent from here.
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            ErrorLogReporter.saveCrash(this, thread, throwable);
            if (previousHandler != null) previousHandler.uncaughtException(thread, throwable);
        });
        ErrorLogReporter.flush();
        AdTrace.flush(this);

        // 注册Activity生命周期回调来跟踪应用是否在前台
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            
            @Override
            public void onActivityStarted(Activity activity) {}
            
            @Override
            public void onActivityResumed(Activity activity) {
                // 任何Activity resume都表示应用在前台
                resumedActivities.add(activity);
                inForeground = true;

                // 检查是否应该初始化广告 SDK
                initAdSdkIfNeeded();
                InstallInvitationExperiment.tryBind(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // 当所有Activity都paused时，应用可能进入后台
                resumedActivities.remove(activity);
                // When switching screens, the outgoing activity pauses before the incoming one
                // resumes, so inForeground can be false for a moment in between.
                inForeground = !resumedActivities.isEmpty();
            }
            
            @Override
            public void onActivityStopped(Activity activity) {}
            
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            
            @Override
            public void onActivityDestroyed(Activity activity) {
                // The removal is idempotent, so an activity already removed on pause changes
                // nothing here.
                resumedActivities.remove(activity);
                inForeground = !resumedActivities.isEmpty();
            }
        });

        // Only logs; no ad or OAID initialization starts here in any case, since that begins from
        // onActivityResumed.
        if (!PrivacyConsentManager.hasConsent(this)) {
            Log.d(TAG, "privacy not agreed, skip ad and OAID init");
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Enable multidex for loading additional DEX files
        MultiDex.install(this);
        
        // 在多进程场景下，为不同进程设置不同的WebView数据目录
        try {
            // setDataDirectorySuffix exists from API 28 and must run before the process first uses
            // a WebView, which is why it sits in attachBaseContext. A secondary process, whose
            // name differs from the package name (such as one ending in ":remote"), uses its full
            // process name as the suffix, so its WebView data does not collide with the main
            // process.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String processName = getCurrentProcessName(base);
                String packageName = base.getPackageName();
                if (processName != null && !processName.equals(packageName)) {
                    // 使用进程名作为WebView数据目录后缀
                    WebView.setDataDirectorySuffix(processName);
                }
            }
        } catch (Throwable e) {
            // WebView可能未安装或系统受限，忽略即可
        }
    }
    
    /**
     * 初始化广告 SDK（仅在同意隐私政策时初始化）
     */
    public void initAdSdkIfNeeded() {
        initAdSdkIfNeeded(null);
    }

    /**
     * When called off the main thread it re-posts itself, so every check and the in-progress flag
     * are handled on the main thread. The callback gets false when the app is in the background or
     * has no consent, and true when the SDK is already initialized; each result is posted, so the
     * callback never runs inside this call.
     */
    public void initAdSdkIfNeeded(SigmobSdkInitUtil.InitCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            adInitHandler.post(() -> initAdSdkIfNeeded(callback));
            return;
        }
        if (!isInForeground()) {
            if (callback != null) adInitHandler.post(() -> callback.onResult(false));
            return;
        }
        if (!PrivacyConsentManager.hasConsent(this)) {
            Log.d(TAG, "privacy not agreed, skip ad init");
            if (callback != null) adInitHandler.post(() -> callback.onResult(false));
            return;
        }
        if (isAdSdkInitialized()) {
            if (callback != null) adInitHandler.post(() -> callback.onResult(true));
            return;
        }
        // The callback is queued even when an attempt is already running, so it receives that
        // attempt's result; finishAdInit drains the queue under the same lock.
        synchronized (adInitCallbacks) {
            if (callback != null) {
                adInitCallbacks.add(callback);
            }
            if (adInitInProgress) {
                return;
            }
            adInitInProgress = true;
        }
        // Only the request that switched adInitInProgress on gets this far.
        initUniqueIdThenSdk();
    }

    public boolean isAdSdkInitialized() {
        // Also true when SigmobSdkInitUtil reports the SDK initialized through another path.
        return adSdkInitialized || SigmobSdkInitUtil.isInitialized();
    }

    /**
     * 初始化唯一设备ID (OAID) 后再初始化SDK
     */
    private void initUniqueIdThenSdk() {
        final Runnable initialize = () -> {
            // Consent and foreground state are checked again because the OAID lookup is
            // asynchronous and the app may have gone to the background meanwhile; if either check
            // fails, the attempt ends with false.
            if (!PrivacyConsentManager.hasConsent(this) || !isInForeground()) {
                finishAdInit(false);
                return;
            }
            sDeviceId = getOaidOrAndroidId(this);
            initSDK();
        };

        try {
            // Success and failure both continue to SDK init through the main-thread handler, so
            // the OAID is best effort.
            OaidHelper.getOaid(this, new OaidHelper.OaidCallback() {
                @Override
                public void onSuccess(String oaid) {
                    adInitHandler.post(initialize);
                }

                @Override
                public void onFailure(String error) {
                    Log.d(TAG, "OAID unavailable: " + error);
                    adInitHandler.post(initialize);
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "init device id failed", t);
            // Even an exception from getOaid still leads on to the same initialize step.
            adInitHandler.post(initialize);
        }
    }

    /**
     * 初始化广告SDK (Sigmob/WindMill)
     * 成功后设置渠道自定义参数
     */
    private void initSDK() {
        // If the SDK is already initialized, it only refreshes the channel map and reports
        // success, without initializing again.
        if (isAdSdkInitialized()) {
            updateWindmillCustomMap();
            finishAdInit(true);
            return;
        }
        SigmobSdkInitUtil.initSDK(this, success -> {
            // A failed init leaves this flag false, and finishAdInit clears adInitInProgress, so a
            // later resume can try again.
            adSdkInitialized = success;
            if (success) {
                updateWindmillCustomMap();
            }
            finishAdInit(success);
        });
    }

    private void finishAdInit(boolean success) {
        List<SigmobSdkInitUtil.InitCallback> callbacks;
        synchronized (adInitCallbacks) {
            adInitInProgress = false;
            // The queue is copied and cleared under the lock, then each callback is posted outside
            // it; a callback that calls initAdSdkIfNeeded again therefore starts a new attempt
            // instead of changing the list being walked.
            callbacks = new ArrayList<>(adInitCallbacks);
            adInitCallbacks.clear();
        }
        for (SigmobSdkInitUtil.InitCallback cb : callbacks) {
            adInitHandler.post(() -> cb.onResult(success));
        }
    }

    private void updateWindmillCustomMap() {
        try {
            String channel = new UserDataManager(this).getChannel();
            // Falls back to the device identifier when no channel is stored; if both are empty,
            // the custom map is left as it is.
            if (TextUtils.isEmpty(channel)) {
                channel = getUniqueID(this);
            }
            if (TextUtils.isEmpty(channel)) {
                return;
            }
            Map<String, String> customMap = new HashMap<>();
            customMap.put("channel", channel);
            WindMillAd.sharedAds().initCustomMap(customMap);
        } catch (Exception e) {
            Log.e(TAG, "update ad channel failed", e);
        }
    }

    /**
     * Compatible process name resolution (supports API < 28).
     */
    private static String getCurrentProcessName(Context context) {
        // Uses Application.getProcessName from API 28; older versions scan the running processes
        // for this pid. Any exception, or no match, returns null.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return Application.getProcessName();
            }
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            int pid = android.os.Process.myPid();
            if (am != null) {
                for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
    
}
