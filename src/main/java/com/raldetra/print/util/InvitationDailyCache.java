/*
 * Keeps one day's successful invitation responses in SharedPreferences, keyed per account and
 * token and per request body. A key joins a scope hash, a per-scope version number and a hash of
 * the URL and fields. read returns data only when its stored day equals today in Asia/Shanghai
 * time. invalidate bumps the version and deletes the scope's entries, so later keys differ from
 * earlier ones.
 */
package com.raldetra.print.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldetra.print.UserDataManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.FormBody;

/** 当天已成功的邀请数据缓存，跨次开启 App 仍有效，隔天自然失效。 */
public final class InvitationDailyCache {
    private static final String PREFS = "invitation_daily_cache";

    private InvitationDailyCache() {
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe. For
     * example, ms 0 is 08:00 on 1 Jan 1970 in Shanghai and gives 19700101.
     */
    public static String day(long ms) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return format.format(new Date(ms));
    }

    private static String scope(Context context) {
        UserDataManager user = new UserDataManager(context);
        return hash("com.raldetra.print|"
                + TodayCoinManager.getCurrentAccountKey(context) + "|" + user.getToken()) + "_";
    }

    /**
     * token is left out because the scope already holds it. For example, fields user_id=7,
     * token=t, packagename=p give url|user_id=7|packagename=p. The same fields added in another
     * order give another key.
     */
    public static String key(Context context, String url, FormBody body) {
        StringBuilder raw = new StringBuilder(url);
        for (int i = 0; i < body.size(); i++) {
            if (!"token".equals(body.name(i))) {
                raw.append('|').append(body.name(i)).append('=').append(body.value(i));
            }
        }
        String scope = scope(context);
        int version = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(scope + "version", 0);
        return scope + version + "_" + hash(raw.toString());
    }

    public static JsonObject read(Context context, String key) {
        try {
            String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(key, "");
            if (raw.isEmpty()) {
                return null;
            }
            JsonObject cached = JsonParser.parseString(raw).getAsJsonObject();
            // Stale entries are not deleted; an entry from another day reads as null until the
            // next write replaces it.
            if (!day(System.currentTimeMillis()).equals(cached.get("day").getAsString())) {
                return null;
            }
            JsonObject data = cached.getAsJsonObject("data");
            return data == null || data.size() == 0 ? null : data;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static void write(Context context, String key, JsonObject data) {
        if (data == null || data.size() == 0) {
            return;
        }
        JsonObject cached = new JsonObject();
        cached.addProperty("day", day(System.currentTimeMillis()));
        cached.add("data", data);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(key, cached.toString()).apply();
    }

    public static void invalidate(Context context) {
        String scope = scope(context);
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int version = preferences.getInt(scope + "version", 0) + 1;
        SharedPreferences.Editor editor = preferences.edit();
        // The version entry also starts with scope and is removed here. SharedPreferences applies
        // removals before puts, so it still ends up holding the new number.
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(scope)) {
                editor.remove(key);
            }
        }
        editor.putInt(scope + "version", version).apply();
    }

    public static String hash(String raw) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte item : bytes) {
                // & 0xff keeps a negative byte to two hex digits, so -1 gives ff, not ffffffff.
                // The result is 64 lowercase characters.
                result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
