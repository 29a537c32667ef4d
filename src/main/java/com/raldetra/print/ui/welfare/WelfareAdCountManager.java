/*
 * Counts today's showings of each AdType in private shared preferences, next to the date those
 * counters belong to. Every read, increment or explicit reset first formats today's date from the
 * clock and compares it with the stored date. If they differ, it zeros all four counters and
 * stores the new date. A static lock shared by all instances serializes these steps, so within
 * this class a reset and an increment cannot interleave.
 */
package com.raldetra.print.ui.welfare;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.LongSupplier;

public final class WelfareAdCountManager {

    public enum AdType {
        REWARD("reward_count"),
        INTERSTITIAL("interstitial_count"),
        BANNER("banner_count"),
        NATIVE("native_count");

        private final String key;

        AdType(String key) {
            this.key = key;
        }
    }

    private static final String PREF_NAME = "welfare_ad_counts";
    private static final String KEY_DATE = "date";
    private static final Object LOCK = new Object();

    private final SharedPreferences preferences;
    private final LongSupplier clock;

    public WelfareAdCountManager(Context context) {
        this(context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE),
                () -> System.currentTimeMillis());
    }

    /**
     * Lets code in the same package supply its own preferences and time source in place of the
     * wall clock.
     */
    WelfareAdCountManager(SharedPreferences preferences, LongSupplier clock) {
        this.preferences = preferences;
        this.clock = clock;
    }

    public int getCount(AdType type) {
        synchronized (LOCK) {
            resetIfNewDayLocked();
            return preferences.getInt(type.key, 0);
        }
    }

    public void increment(AdType type) {
        synchronized (LOCK) {
            resetIfNewDayLocked();
            preferences.edit().putInt(type.key, preferences.getInt(type.key, 0) + 1).apply();
        }
    }

    public boolean resetIfNewDay() {
        synchronized (LOCK) {
            return resetIfNewDayLocked();
        }
    }

    /**
     * The caller must hold LOCK. Returns true only when it reset, e.g. on the first call of a new
     * day or when no date is stored yet.
     */
    private boolean resetIfNewDayLocked() {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                .format(new Date(clock.getAsLong()));
        if (today.equals(preferences.getString(KEY_DATE, ""))) {
            return false;
        }

        SharedPreferences.Editor editor = preferences.edit().putString(KEY_DATE, today);
        for (AdType type : AdType.values()) {
            editor.putInt(type.key, 0);
        }
        editor.apply();
        return true;
    }
}
