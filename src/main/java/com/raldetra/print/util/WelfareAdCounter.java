/*
 * Keeps per-day, per-scope request counts for four ad types in one private preferences file tagged
 * with the current date. Every read or record first compares the stored date with today and wipes
 * the file when they differ, dropping earlier days' counts for every scope at once. The inner read
 * and record methods are synchronized on the class, serializing the reset and the
 * read-modify-write within the process.
 */
package com.raldetra.print.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldetra.print.UserDataManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Counts the current user's local ad request attempts for today.
 *
 * <p>The counter is phone-local and resets by calendar day. Reads reset stale
 * days too, so old counts are never returned.</p>
 */
public final class WelfareAdCounter {
  /**
   * Type codes appended to the preference key; record accepts any type string, but read returns
   * only these four.
   */
  private static final String TYPE_REWARD = "1";
  private static final String TYPE_INTERSTITIAL = "3";
  private static final String TYPE_BANNER = "4";
  private static final String TYPE_NATIVE = "5";

  private static final String PREFS = "welfare_ad_daily_counts";
  private static final String KEY_DAY = "day";

  private WelfareAdCounter() {
  }

  public static final class Counts {
    public final int reward;
    public final int interstitial;
    public final int banner;
    public final int nativeAd;

    Counts(int reward, int interstitial, int banner, int nativeAd) {
      this.reward = reward;
      this.interstitial = interstitial;
      this.banner = banner;
      this.nativeAd = nativeAd;
    }
  }

  public static String scope(Context context) {
    UserDataManager manager = new UserDataManager(context);
    if (!manager.isLoggedIn()) return "guest";
    return "https://api.wallet.example|" + manager.getUserId()
        + (manager.isAlipayLogin() ? ":ali" : ":wx");
  }

  public static Counts read(Context context) {
    return read(prefs(context), scope(context), today());
  }

  public static void record(Context context, String scope, String type) {
    record(prefs(context), scope, type, today());
  }

  /**
   * Takes prefs and day explicitly; the public wrappers supply the app preferences, the current
   * scope and today's date.
   */
  static synchronized Counts read(SharedPreferences prefs, String scope, String day) {
    reset(prefs, day);
    return new Counts(
        prefs.getInt(key(scope, TYPE_REWARD), 0),
        prefs.getInt(key(scope, TYPE_INTERSTITIAL), 0),
        prefs.getInt(key(scope, TYPE_BANNER), 0),
        prefs.getInt(key(scope, TYPE_NATIVE), 0));
  }

  static synchronized void record(
      SharedPreferences prefs,
      String scope,
      String type,
      String day) {
    reset(prefs, day);
    String key = key(scope, type);
    // A missing key counts from 0, so the first record stores 1; apply updates the in-memory
    // values immediately, so the next getInt sees the new count.
    prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
  }

  private static void reset(SharedPreferences prefs, String day) {
    // The empty-string default makes a fresh file reset on first use; clear removes every scope's
    // counts before the new day is written.
    if (!day.equals(prefs.getString(KEY_DAY, ""))) {
      prefs.edit().clear().putString(KEY_DAY, day).apply();
    }
  }

  private static String key(String scope, String type) {
    // For example scope "guest" and type "1" give the key "requests:guest:1".
    return "requests:" + scope + ":" + type;
  }

  private static String today() {
    // The date is formatted in the device's default time zone, so the day boundary follows the
    // phone's local clock.
    return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
  }

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
