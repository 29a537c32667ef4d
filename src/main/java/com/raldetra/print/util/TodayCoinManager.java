/*
 * Keeps a running coin total for the current local day, one SharedPreferences file per account,
 * named from CoinAccount.fileKey. Every read and write first calls checkReset, which sets the
 * total to zero when the stored yyyy-MM-dd date differs from today's, so the day rollover happens
 * on first access. The total only rises: addTodayCoins adds positive finite amounts, and
 * correctTodayCoins raises it to a same-day server figure when that figure is larger. It also
 * formats the total and works out a perk-adjusted reward.
 */
package com.raldetra.print.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldetra.print.UserDataManager;
import com.raldetra.print.data.CoinAccount;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TodayCoinManager {

    private static final String PREFS = "today_coin_prefs";
    private static final String KEY_TODAY_COINS = "today_coins";
    private static final String KEY_DATE = "date";

    private TodayCoinManager() {
    }

    /**
     * Each account gets its own file, so totals from different accounts are never mixed.
     */
    private static SharedPreferences accountPrefs(Context context, String accountKey) {
        return context.getApplicationContext()
            .getSharedPreferences(PREFS + "_user_" + CoinAccount.fileKey(accountKey), Context.MODE_PRIVATE);
    }

    public static String getCurrentAccountKey(Context context) {
        if (context == null) {
            return "";
        }
        return new UserDataManager(context).getAccountKey();
    }

    /**
     * Not synchronized itself; every caller holds the class lock.
     */
    private static void checkReset(SharedPreferences prefs) {
        String savedDate = prefs.getString(KEY_DATE, "");
        String todayDate = today();

        if (!todayDate.equals(savedDate)) {
            prefs.edit()
                .putString(KEY_DATE, todayDate)
                .putFloat(KEY_TODAY_COINS, 0f)
                .apply();
        }
    }

    public static String getTodayCoinsText(Context context) {
        float coins = getTodayCoins(context);
        // Locale.CHINA with two decimals, so for example 3.5 coins becomes "3.50".
        return String.format(Locale.CHINA, "%.2f", coins);
    }

    /**
     * Writes zero and today's date whatever date is stored.
     */
    public static synchronized void reset(Context context) {
        String accountKey = getCurrentAccountKey(context);
        if (accountKey.isEmpty()) {
            return;
        }
        SharedPreferences prefs = accountPrefs(context, accountKey);
        prefs.edit()
            .putString(KEY_DATE, today())
            .putFloat(KEY_TODAY_COINS, 0f)
            .apply();
    }

    public static synchronized void checkReset(Context context) {
        String accountKey = getCurrentAccountKey(context);
        if (accountKey.isEmpty()) {
            return;
        }
        checkReset(accountPrefs(context, accountKey));
    }

    public static synchronized float getTodayCoins(Context context) {
        String accountKey = getCurrentAccountKey(context);
        if (accountKey.isEmpty()) {
            return 0f;
        }
        SharedPreferences prefs = accountPrefs(context, accountKey);
        checkReset(prefs);
        return prefs.getFloat(KEY_TODAY_COINS, 0f);
    }

    public static synchronized void addTodayCoins(Context context, float addCoins) {
        addTodayCoins(context, getCurrentAccountKey(context), addCoins);
    }

    public static synchronized void addTodayCoins(Context context, String accountKey, float addCoins) {
        // Null or empty user, NaN, infinity, zero and negative amounts are all ignored, so the
        // total can only grow.
        if (context == null || accountKey == null || accountKey.isEmpty() || !Float.isFinite(addCoins) || addCoins <= 0f) {
            return;
        }

        SharedPreferences prefs = accountPrefs(context, accountKey);
        checkReset(prefs);

        float oldCoins = prefs.getFloat(KEY_TODAY_COINS, 0f);
        float newCoins = oldCoins + addCoins;

        prefs.edit()
            .putFloat(KEY_TODAY_COINS, newCoins)
            .apply();
    }

    public static void correctTodayCoins(Context context, String coinText) {
        correctTodayCoins(context, getCurrentAccountKey(context), coinText, System.currentTimeMillis());
    }

    /**
     * observedAtMillis must fall on today's local date, so a figure recorded yesterday cannot set
     * today's total. The value only ever raises the local total; non-numeric text is ignored, and
     * "NaN" or "Infinity" are dropped by the isFinite check.
     */
    public static synchronized void correctTodayCoins(Context context, String accountKey, String coinText, long observedAtMillis) {
        if (context == null || accountKey == null || accountKey.isEmpty() || coinText == null || coinText.trim().isEmpty()) {
            return;
        }
        if (!today().equals(date(observedAtMillis))) {
            return;
        }

        try {
            float serverCoins = Float.parseFloat(coinText);
            SharedPreferences prefs = accountPrefs(context, accountKey);
            checkReset(prefs);
            float localCoins = prefs.getFloat(KEY_TODAY_COINS, 0f);
            if (Float.isFinite(serverCoins) && serverCoins > localCoins) {
                prefs.edit().putFloat(KEY_TODAY_COINS, serverCoins).apply();
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Only perkType 1 with a non-blank configVal applies a perk; configVal is "min,max" or a
     * single value. For example, "5,10" gives a uniform random value in [5,10), and "10,5" is
     * swapped first. The result is never below baseCoins: with base 12 and "5,10" the answer is
     * 12. Any parse error returns baseCoins.
     */
    public static float calculateFinalAmountWithPerk(Context context, String type, float baseCoins, int perkType, String configVal) {
        if (perkType != 1 || configVal == null || configVal.trim().isEmpty()) {
            return baseCoins;
        }

        try {
            String[] parts = configVal.split(",");
            float min = Float.parseFloat(parts[0].trim());
            float max = parts.length > 1 ? Float.parseFloat(parts[1].trim()) : min;

            if (max < min) {
                float tmp = min;
                min = max;
                max = tmp;
            }

            float finalCoins;
            if (min == max) {
                finalCoins = min;
            } else {
                finalCoins = (float) (min + Math.random() * (max - min));
            }

            return Math.max(baseCoins, finalCoins);
        } catch (Exception e) {
            return baseCoins;
        }
    }

    /**
     * Uses the default time zone; a new SimpleDateFormat is made on each call because instances of
     * that class are not thread-safe to share.
     */
    public static String today() {
        return date(System.currentTimeMillis());
    }

    private static String date(long timeMillis) {
        SimpleDateFormat sdf =
            new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        return sdf.format(new Date(timeMillis));
    }
}
