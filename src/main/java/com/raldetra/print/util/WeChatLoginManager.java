/*
 * Launches a WeChat authorization request carrying a random state value and stores that state,
 * with its creation time, in private preferences. consumeState later accepts the returned state
 * only once and only within ten minutes. startLogin returns null on success or a user-facing
 * message on failure, and a failed send removes the stored state.
 */
package com.raldetra.print.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Starts WeChat OAuth and keeps the pending request state.
 */
public final class WeChatLoginManager {
  private static final String TAG = "WeChatLoginManager";
  private static final String PREFS = "wechat_pending_auth";
  /**
   * Ten minutes, checked in consumeState.
   */
  private static final long STATE_LIFETIME_MS = 10 * 60 * 1000L;

  private WeChatLoginManager() {
  }

  @Nullable
  public static String startLogin(Context context) {
    if (context == null) return "页面不可用";
    Context app = context.getApplicationContext();
    IWXAPI api = WXAPIFactory.createWXAPI(app, "YOUR_WECHAT_APP_ID", true);
    api.registerApp("YOUR_WECHAT_APP_ID");
    if (!api.isWXAppInstalled()) return "请先安装微信客户端";

    SendAuth.Req request = new SendAuth.Req();
    request.scope = "snsapi_userinfo";
    // 32 random bytes encode to a 43-character URL-safe string with no padding or line breaks.
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    request.state = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    // commit writes synchronously, so the state is stored before WeChat is launched; if the write
    // fails no request is sent.
    boolean stateSaved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putString("state", request.state)
        .putLong("created_at", System.currentTimeMillis())
        .commit();
    if (!stateSaved) return "无法保存登录状态，请重试";
    boolean sent = api.sendReq(request);
    // Removing the state after a failed send means that value can no longer be accepted.
    if (!sent) consumeState(context, request.state);
    Log.d(TAG, "send wechat login request: " + sent);
    return sent ? null : "微信登录拉起失败，请重试";
  }

  /** Consumes a state only for the exact pending OAuth request, including after process death. */
  public static synchronized boolean consumeState(Context context, @Nullable String state) {
    SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String expected = preferences.getString("state", "");
    // Constant-time comparison; a null argument or no stored state rejects without touching the
    // stored values.
    if (state == null || expected.isEmpty() || !MessageDigest.isEqual(
        expected.getBytes(StandardCharsets.UTF_8), state.getBytes(StandardCharsets.UTF_8))) {
      return false;
    }
    // A missing created_at defaults to 0, making the age far larger than the lifetime; a negative
    // age from a clock moved back is also rejected.
    long age = System.currentTimeMillis() - preferences.getLong("created_at", 0);
    // Any matching state is cleared, even an expired one, so each state succeeds at most once;
    // e.g. created at 1,000,000 and consumed at 1,500,000 gives age 500,000 < 600,000 and returns
    // true.
    boolean cleared = preferences.edit().clear().commit();
    return cleared && age >= 0 && age < STATE_LIFETIME_MS;
  }
}
