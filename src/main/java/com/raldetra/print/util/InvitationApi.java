/*
 * Sends logged-in POST requests for the invitation screens and returns each result to a callback
 * on the main thread. request adds user_id, token and packagename to the caller's fields. For the
 * two daily URLs it first tries InvitationDailyCache, then joins an identical request already in
 * flight through PENDING, so one network call serves every waiter. A result is dropped if the
 * account or token changed meanwhile, and a successful bind clears the cache.
 */
package com.raldetra.print.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldetra.print.UserDataManager;
import com.raldetra.print.model.InvitationCachePolicy;
import com.raldetra.print.net.ApiConstants;
import com.raldetra.print.net.SecureOkHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** 邀请相关接口请求；每日接口按天缓存，并合并同一时刻的重复请求。 */
public final class InvitationApi {
    /**
     * On failure data is null and message holds text to show; on success message is null.
     */
    public interface Result {
        void done(JsonObject data, String message);
    }

    private static final OkHttpClient CLIENT = SecureOkHttpClient.create();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Holds the waiters for each daily cache key in flight. request adds to it on the caller's
     * thread and deliver removes from it on the main thread, so every access synchronizes on the
     * map itself.
     */
    private static final Map<String, List<Result>> PENDING = new HashMap<>();

    private InvitationApi() {
    }

    /**
     * Builds the same three-field body that request builds for a daily URL with no extra fields,
     * so the key matches and stored data can be read without a network call. Returns null for
     * other URLs, when logged out, or when nothing valid is stored for today.
     */
    public static JsonObject cached(Context context, String url) {
        if (!isDaily(url)) {
            return null;
        }
        UserDataManager user = new UserDataManager(context);
        if (!user.isLoggedIn()) {
            return null;
        }
        FormBody body = new FormBody.Builder()
                .add("user_id", user.getUserId())
                .add("token", user.getToken())
                .add("packagename", "com.raldetra.print")
                .build();
        return InvitationDailyCache.read(context, InvitationDailyCache.key(context, url, body));
    }

    public static void prefetchProfile(Context context) {
        UserDataManager user = new UserDataManager(context);
        if (user.isLoggedIn()) {
            request(context, ApiConstants.CHECK_NUM,
                    new FormBody.Builder(), (data, message) -> {
                    });
        }
    }

    /**
     * Returns a cancellable Call only for non-daily URLs. A daily request returns null whether it
     * is served from the cache, joined or sent, because one call may be shared by several callers.
     */
    public static Call request(Context context, String url, FormBody.Builder fields, Result callback) {
        Context app = context.getApplicationContext();
        UserDataManager user = new UserDataManager(app);
        if (!user.isLoggedIn()) {
            // Posted, so every callback runs on the main thread even when the caller is already on
            // it.
            MAIN.post(() -> callback.done(null, "请先登录账号"));
            return null;
        }
        // Captured now so sameAccount can later detect a logout, account switch or new token.
        String owner = user.getAccountKey();
        String token = user.getToken();
        FormBody body = fields
                .add("user_id", user.getUserId())
                .add("token", token)
                .add("packagename", "com.raldetra.print")
                .build();
        String key = null;
        boolean daily = isDaily(url);
        // Compared again at delivery, so a response that arrives after midnight is not stamped
        // with the new day by write.
        String requestDay = InvitationDailyCache.day(System.currentTimeMillis());
        if (daily) {
            key = InvitationDailyCache.key(app, url, body);
            JsonObject cached = InvitationDailyCache.read(app, key);
            if (cached != null) {
                MAIN.post(() -> {
                    if (sameAccount(user, owner, token)) {
                        callback.done(cached, null);
                    }
                });
                return null;
            }
            // A second identical request just queues its callback and returns without a network
            // call; only the first creates the list.
            synchronized (PENDING) {
                List<Result> waiters = PENDING.get(key);
                if (waiters != null) {
                    waiters.add(callback);
                    return null;
                }
                waiters = new ArrayList<>();
                waiters.add(callback);
                PENDING.put(key, waiters);
            }
        }

        Call call = CLIENT.newCall(new Request.Builder().url(url).post(body).build());
        String cacheKey = key;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException error) {
                deliver(null, "网络异常，请重试");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Try-with-resources closes the response on every path. An HTTP error, an empty
                // body, a missing code field or non-JSON text all end in the catch with the
                // generic error.
                try (Response safeResponse = response) {
                    if (!safeResponse.isSuccessful() || safeResponse.body() == null) {
                        throw new IOException();
                    }
                    JsonObject root = JsonParser.parseString(safeResponse.body().string()).getAsJsonObject();
                    if (root.get("code").getAsInt() != 1) {
                        deliver(null, root.has("msg") ? root.get("msg").getAsString() : "请求失败，请重试");
                        return;
                    }
                    deliver(root.getAsJsonObject("data"), null);
                } catch (Exception error) {
                    deliver(null, "响应异常，请重试");
                }
            }

            private void deliver(JsonObject data, String error) {
                if (error != null) {
                    Log.w("InvitationApi", "request failed: " + Uri.parse(url).getPath()
                            + "; " + error);
                }
                MAIN.post(() -> {
                    List<Result> waiters;
                    if (daily) {
                        synchronized (PENDING) {
                            // Removed before the account check, so a stale result still clears the
                            // entry; otherwise later identical requests would queue behind it and
                            // never be answered.
                            waiters = PENDING.remove(cacheKey);
                        }
                    } else {
                        waiters = null;
                    }
                    if (!sameAccount(user, owner, token)) {
                        return;
                    }
                    // Writes to the cache only if the day has not rolled over since sending and
                    // InvitationCachePolicy accepts the data.
                    if (daily && requestDay.equals(InvitationDailyCache.day(
                            System.currentTimeMillis()))
                            && InvitationCachePolicy.usable(url, data)) {
                        InvitationDailyCache.write(app, cacheKey, data);
                    }
                    // A successful bind bumps the scope version and removes this account's cached
                    // daily entries.
                    if (ApiConstants.INVITATION_BIND.equals(url) && data != null) {
                        InvitationDailyCache.invalidate(app);
                    }
                    if (waiters == null) {
                        callback.done(data, error);
                    } else {
                        for (Result waiter : waiters) {
                            // Each waiter gets its own deep copy, so three waiters get three
                            // separate objects and none sees another's changes.
                            waiter.done(data == null ? null : data.deepCopy(), error);
                        }
                    }
                });
            }
        });
        return daily ? null : call;
    }

    private static boolean sameAccount(UserDataManager user, String owner, String token) {
        return user.isLoggedIn() && owner.equals(user.getAccountKey())
                && Objects.equals(token, user.getToken());
    }

    private static boolean isDaily(String url) {
        return ApiConstants.INVITE_POSTER_BACKGROUNDS.equals(url)
                || ApiConstants.CHECK_NUM.equals(url);
    }
}
