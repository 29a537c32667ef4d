/*
 * Counts processing runs in SharedPreferences: a lifetime total, a count for the current day, a
 * count per feature, and the title and source of the latest run. Day rollover is lazy. addRecord
 * and getTodayCount call ensureToday first, and it resets the daily count when the stored date
 * differs from today.
 */
package com.raldetra.print.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 本地处理历史统计：总次数、今日次数、按功能次数及最近一次记录。
 */
public final class ProcessHistoryStore {
    private static final String PREFS_NAME = "process_history";
    private static final String KEY_TOTAL_COUNT = "total_count";
    private static final String KEY_TODAY_COUNT = "today_count";
    private static final String KEY_LAST_DAY = "last_day";
    private static final String KEY_LAST_TITLE = "last_title";
    private static final String KEY_LAST_SOURCE = "last_source";
    private static final String KEY_FEATURE_PREFIX = "feature_count_";

    private ProcessHistoryStore() {}

    public static void addRecord(Context context, String featureTitle, String sourceLabel) {
        SharedPreferences prefs = prefs(context);
        // The reset must come before the count is read, or yesterday's count would be incremented;
        // apply updates the in-memory values at once, so the reads below see the reset.
        ensureToday(prefs);
        prefs.edit()
                .putInt(KEY_TOTAL_COUNT, prefs.getInt(KEY_TOTAL_COUNT, 0) + 1)
                .putInt(KEY_TODAY_COUNT, prefs.getInt(KEY_TODAY_COUNT, 0) + 1)
                .putInt(featureKey(featureTitle), prefs.getInt(featureKey(featureTitle), 0) + 1)
                .putString(KEY_LAST_TITLE, featureTitle)
                .putString(KEY_LAST_SOURCE, sourceLabel)
                .apply();
    }

    public static int getTotalCount(Context context) {
        return prefs(context).getInt(KEY_TOTAL_COUNT, 0);
    }

    public static int getTodayCount(Context context) {
        SharedPreferences prefs = prefs(context);
        ensureToday(prefs);
        return prefs.getInt(KEY_TODAY_COUNT, 0);
    }

    public static String getLastTitle(Context context) {
        // These defaults are returned before any record exists; they mean "no processing record
        // yet" and "local".
        return prefs(context).getString(KEY_LAST_TITLE, "暂无处理记录");
    }

    public static String getLastSource(Context context) {
        return prefs(context).getString(KEY_LAST_SOURCE, "本地");
    }

    public static int getFeatureCount(Context context, String featureTitle) {
        return prefs(context).getInt(featureKey(featureTitle), 0);
    }

    public static void clear(Context context) {
        // Removes every key, including the stored day, so the next read or record starts a new day
        // with a count of zero.
        prefs(context).edit().clear().apply();
    }

    private static void ensureToday(SharedPreferences prefs) {
        String today = today();
        if (!today.equals(prefs.getString(KEY_LAST_DAY, ""))) {
            prefs.edit().putString(KEY_LAST_DAY, today).putInt(KEY_TODAY_COUNT, 0).apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each title gets its own key; for example, the title "Scan" maps to feature_count_Scan and a
     * null title to feature_count_null.
     */
    private static String featureKey(String featureTitle) {
        return KEY_FEATURE_PREFIX + featureTitle;
    }

    private static String today() {
        // A date string in the default time zone; a change in it compared with last_day marks a
        // new day.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }
}
