/*
 * Stores, for each ad button key, the wall-clock time at which its cooldown ends, in private
 * shared preferences, so the remaining time survives restarts. start computes that end time from
 * now plus an interval that UserDataManager settings supply for the key. The read methods derive
 * remaining milliseconds, and seconds rounded up, from the same stored value.
 */
package com.raldetra.print.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldetra.print.UserDataManager;

/**
 * 广告按钮倒计时工具类，负责按入口记录冷却结束时间，并在重启后继续返回剩余秒数。
 */
public final class AdCountdownUtil {
    public static final String WELFARE_AD = "welfare_ad";
    public static final String WELFARE_REWARD = "welfare_reward";
    public static final String WELFARE_INTERSTITIAL = "welfare_interstitial";
    public static final String WELFARE_BOTTOM = "welfare_bottom";
    public static final String WITHDRAW_REWARD = "withdraw_reward";
    public static final String WITHDRAW_INTERSTITIAL = "withdraw_interstitial";
    public static final String WITHDRAW_BOTTOM = "withdraw_bottom";
    public static final String WITHDRAW_MORE_WELFARE = "withdraw_more_welfare";

    private static final String PREF_NAME = "ad_countdown_prefs";
    /**
     * The stored preference key is the entry key plus this suffix, e.g. welfare_reward_end_time.
     */
    private static final String END_SUFFIX = "_end_time";

    private AdCountdownUtil() {
    }

    /**
     * 记录当前广告入口的冷却结束时间，间隔由 getIntervalMillis 按入口决定。
     * 使用者要按各自按钮选择正确 key，否则禁用状态和倒计时文字会错配到其它页面。
     */
    public static void start(Context context, String key) {
        if (context == null || key == null) {
            return;
        }
        // Calling start again overwrites the previous end time, restarting the cooldown with the
        // interval in effect now.
        prefs(context).edit()
                .putLong(key + END_SUFFIX, System.currentTimeMillis() + getIntervalMillis(context, key))
                .apply();
    }

    /**
     * 判断广告入口是否仍处于冷却时间。
     */
    public static boolean isInCountdown(Context context, String key) {
        return getRemainingMillis(context, key) > 0;
    }

    /**
     * 获取广告入口剩余毫秒数。
     */
    public static long getRemainingMillis(Context context, String key) {
        if (context == null || key == null) {
            return 0;
        }
        // A key that was never started reads 0, so nothing remains; end times already past are
        // clamped to 0 rather than going negative.
        long endTime = prefs(context).getLong(key + END_SUFFIX, 0L);
        return Math.max(endTime - System.currentTimeMillis(), 0L);
    }

    /**
     * 获取广告入口剩余秒数，不足一秒按一秒计。
     */
    public static int getRemainingSeconds(Context context, String key) {
        long remainingMillis = getRemainingMillis(context, key);
        if (remainingMillis <= 0) {
            return 0;
        }
        // Example: 1500 ms remaining gives 2 seconds, and 1 ms gives 1.
        return (int) Math.ceil(remainingMillis / 1000.0);
    }

    /**
     * 按应用上下文获取倒计时持久化存储。
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 决定不同广告入口使用哪个冷却间隔，底部入口和信息流读取底部广告配置，其余入口沿用全局配置。
     */
    private static long getIntervalMillis(Context context, String key) {
        UserDataManager userDataManager = new UserDataManager(context);
        // Only these three keys use the bottom-ad interval; every other key, including unknown
        // ones, uses the general ad interval.
        if (WELFARE_AD.equals(key)
                || WELFARE_BOTTOM.equals(key)
                || WITHDRAW_BOTTOM.equals(key)) {
            return userDataManager.getBottomAdCountdownMillis();
        }
        return userDataManager.getAdCountdownMillis();
    }
}
