/*
 * Fetches the logged-in user's wallet balance from the server and hands every result to callbacks
 * on the main thread. Concurrent reads for the same user, channel, token and day share one network
 * call. refresh first waits for the account migration check. It then joins an in-flight group,
 * returns a snapshot cached within the last five seconds, or starts a new request stamped with an
 * increasing sequence number. A response is applied only if the login is unchanged and no newer
 * request has been applied; complete then removes the group and fans the outcome out through
 * deliver.
 */
package com.raldetra.print.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldetra.print.UserDataManager;
import com.raldetra.print.data.CoinAccount;
import com.raldetra.print.data.WalletSnapshot;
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
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Coalesces concurrent wallet reads and applies only the newest server response.
 */
public final class WalletManager {
  /**
   * Every outcome, success or failure, reaches this callback through deliver, so done runs on the
   * main thread with either a snapshot and null message or a null snapshot and a message.
   */
  public interface Result {
    void done(@Nullable WalletSnapshot snapshot, @Nullable String message);
  }

  /**
   * Callbacks waiting on one in-flight request; the list is only added to or cleared while holding
   * the class lock.
   */
  private static final class Pending {
    final List<Result> callbacks = new ArrayList<>();
  }

  public static final long DISPLAY_MAX_AGE_MS = 4 * 60 * 1000L;
  public static final long POLL_INTERVAL_MS = 3 * 60 * 1000L;

  private static final OkHttpClient CLIENT = SecureOkHttpClient.create();
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /** Protects short bursts of identical requests without serving money for long. */
  private static final long DUPLICATE_WINDOW_MS = 5000L;
  /**
   * In-flight groups keyed by user, channel, token and day; an entry exists from request start
   * until complete removes it.
   */
  private static final Map<String, Pending> pending = new HashMap<>();
  /**
   * cachedKey, cachedSnapshot and cachedAt together describe the last applied response, which the
   * duplicate-window check compares against.
   */
  private static String cachedKey;
  private static WalletSnapshot cachedSnapshot;
  private static long cachedAt;
  /**
   * sequence numbers each started request and appliedSequence records the last one written, so if
   * requests 5 and 6 run and 6 finishes first, 5 then sees 5 < 6 and is refused.
   */
  private static long sequence;
  private static long appliedSequence;

  public static void refresh(Context context, Result result) {
    refresh(context, false, result);
  }

  public static void refresh(Context context, boolean force, Result result) {
    // Only the application context is captured by the asynchronous callbacks below, not the
    // passed-in context.
    Context app = context.getApplicationContext();
    // The wallet read starts only after the migration callback reports no error; a migration error
    // is passed straight to the caller.
    AlipayAccountMigration.ensure(app, error -> {
      if (error != null) {
        deliver(result, null, error);
        return;
      }
      UserDataManager user = new UserDataManager(app);
      String userId = user.getUserId();
      String token = user.getToken();
      String account = user.isAlipayLogin() ? "alipay" : "wechat";
      // Without a user id or an active login no request is sent and the caller gets an error
      // message.
      if (userId == null || userId.isEmpty() || !user.isLoggedIn()) {
        deliver(result, null, "\u8bf7\u5148\u767b\u5f55\u8d26\u53f7");
        return;
      }
      String today = TodayCoinManager.today();
      /* Include the calendar day so an already-running older request cannot
       * attach itself to the new day's wallet read. */
      String key = userId + ":" + account + ":" + token + ":" + today;
      Pending group;
      long current;
      synchronized (WalletManager.class) {
        Pending existing = pending.get(key);
        // Non-forced callers attach to an existing group and receive its result; a forced call
        // skips this and replaces the map entry with its own group.
        if (!force && existing != null) {
          existing.callbacks.add(result);
          return;
        }
        // Serves the cached snapshot only for the same key and within five seconds, e.g. cachedAt
        // 10000 and now 14999 is a hit, while now 15000 is a miss.
        if (!force && key.equals(cachedKey) && cachedSnapshot != null
            && SystemClock.elapsedRealtime() - cachedAt < DUPLICATE_WINDOW_MS) {
          deliver(result, cachedSnapshot, null);
          return;
        }
        group = new Pending();
        group.callbacks.add(result);
        pending.put(key, group);
        // Dropping the previous snapshot keeps the duplicate-window shortcut from returning it
        // once a new read has begun.
        cachedSnapshot = null;
        // The number is taken under the lock, so sequence order matches the order in which
        // requests were started.
        current = ++sequence;
      }
      // Wall-clock start time, later passed to the today-coins correction.
      long requestedAt = System.currentTimeMillis();
      RequestBody body = new FormBody.Builder()
          .add("user_id", userId)
          .add("token", token)
          .add("packagename", "com.raldetra.print")
          .add("withdraw_channel", account)
          .build();
      Request request = new Request.Builder()
          .url(ApiConstants.TODAY_MONEY)
          .post(body)
          .build();
      CLIENT.newCall(request).enqueue(new Callback() {
        @Override
        public void onFailure(Call call, IOException error) {
          // A network failure fails every callback in the group with the same message.
          complete(key, group, null, "\u4f59\u989d\u5237\u65b0\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
          // try-with-resources closes the response on every path; a missing body becomes an empty
          // string, which fails parsing and lands in the catch below.
          try (response) {
            String text = response.body() == null ? "" : response.body().string();
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            // Any code other than 1 is treated as a server-side failure, passing on the server's
            // msg when present.
            if (json.get("code").getAsInt() != 1) {
              String message = json.has("msg") ? json.get("msg").getAsString() : "\u4f59\u989d\u5237\u65b0\u5931\u8d25";
              complete(key, group, null, message);
              return;
            }
            JsonObject data = json.getAsJsonObject("data");
            if (data == null || !data.has("money") || data.get("money").isJsonNull()) {
              complete(key, group, null, "\u4f59\u989d\u54cd\u5e94\u7f3a\u5c11\u91d1\u989d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
              return;
            }
            WalletSnapshot snapshot = new WalletSnapshot(data);
            synchronized (WalletManager.class) {
              // Login state is rechecked under the lock: if the user id, token, login status or
              // channel changed while the request ran, the response belongs to the old session and
              // is discarded.
              if (!userId.equals(user.getUserId())
                  || !Objects.equals(token, user.getToken())
                  || !user.isLoggedIn()
                  || !account.equals(user.isAlipayLogin() ? "alipay" : "wechat")) {
                complete(key, group, null, "\u8d26\u53f7\u5df2\u5207\u6362\uff0c\u8bf7\u5237\u65b0\u9875\u9762");
                return;
              }
              /* Simultaneous callers can finish out of order. Only the newest
               * response is allowed to update UI and today's coin baseline. */
              if (current < appliedSequence) {
                complete(key, group, null, "\u4f59\u989d\u5df2\u66f4\u65b0\uff0c\u8bf7\u5237\u65b0\u9875\u9762");
                return;
              }
              // The wallet is saved only after both the session and the sequence checks pass.
              user.saveWallet(data);
              /* Only correct today's coins while the day has not changed
               * since the request was made. */
              if (today.equals(TodayCoinManager.today())
                  && data.has("today_money") && !data.get("today_money").isJsonNull()) {
                TodayCoinManager.correctTodayCoins(app,
                    CoinAccount.key(account + "@https://api.example", userId),
                    data.get("today_money").getAsString(), requestedAt);
              }
              // Recording this sequence means any older request that finishes later is refused.
              appliedSequence = current;
              cachedKey = key;
              cachedSnapshot = snapshot;
              cachedAt = SystemClock.elapsedRealtime();
            }
            // Callbacks are dispatched outside the lock; complete only takes it briefly to detach
            // them.
            complete(key, group, snapshot, null);
          } catch (Exception error) {
            complete(key, group, null, "\u4f59\u989d\u54cd\u5e94\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
          }
        }
      });
    });
  }

  /**
   * The group is removed only if it is still the mapped one, since a forced call may have replaced
   * it under the same key; copying and clearing the list under the lock delivers each callback at
   * most once.
   */
  private static void complete(
      String key,
      Pending group,
      @Nullable WalletSnapshot snapshot,
      @Nullable String message) {
    List<Result> callbacks;
    synchronized (WalletManager.class) {
      if (pending.get(key) == group) {
        pending.remove(key);
      }
      callbacks = new ArrayList<>(group.callbacks);
      group.callbacks.clear();
    }
    for (Result callback : callbacks) {
      deliver(callback, snapshot, message);
    }
  }

  private static void deliver(
      Result result,
      @Nullable WalletSnapshot snapshot,
      @Nullable String message) {
    // Posting to the main looper means callbacks run on the UI thread even when complete is called
    // from an OkHttp thread.
    MAIN.post(() -> result.done(snapshot, message));
  }
}
