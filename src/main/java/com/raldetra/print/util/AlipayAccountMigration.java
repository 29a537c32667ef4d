/*
 * Moves an Alipay-logged-in account to this app's package on the server, then saves the returned
 * login data. needed decides whether the move is required. ensure sends the request only once no
 * matter how many callers arrive while it is in flight, collecting their Result callbacks in a
 * list guarded by its own lock. finish then delivers one message to all of them on the main
 * thread, where null means success. Checks that fail before the request answer the caller directly
 * on the calling thread.
 */
package com.raldetra.print.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldetra.print.UserDataManager;
import com.raldetra.print.net.ApiConstants;
import com.raldetra.print.net.SecureOkHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class AlipayAccountMigration {
    public interface Result {
        void done(String message);
    }

    /**
     * Stays true from the first queued caller until finish; both this flag and waiting change only
     * under the waiting lock.
     */
    private static boolean running;
    private static final List<Result> waiting = new ArrayList<>();

    /**
     * 判断当前支付宝登录账号是否需要迁移到本应用包名下。
     */
    public static boolean needed(Context context) {
        UserDataManager user = new UserDataManager(context);
        // True only for a logged-in Alipay account whose recorded package is not this app's,
        // including when none is recorded.
        return user.isLoggedIn() && user.isAlipayLogin()
                && !"com.raldetra.print".equals(user.getAccountPackage());
    }

    /**
     * 确保账号已迁移；并发调用只发起一次请求，结果统一回调给所有等待者。
     */
    public static void ensure(Context context, Result result) {
        Context app = context.getApplicationContext();
        if (!needed(app)) {
            result.done(null);
            return;
        }
        UserDataManager user = new UserDataManager(app);
        // Captured before the request so the response can be checked against the account that is
        // current when it arrives.
        String userId = user.getUserId();
        String alipayAccount = user.getAlipayAccount();
        if (alipayAccount == null || alipayAccount.isEmpty()) {
            result.done("请重新登录支付宝账号");
            return;
        }
        synchronized (waiting) {
            waiting.add(result);
            // A call arriving while a request is in flight only adds its callback and returns.
            if (running) {
                return;
            }
            running = true;
        }
        RequestBody body = new FormBody.Builder()
                .add("alipay_account", alipayAccount)
                .add("package_name", "com.raldetra.print")
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.ALIPAY_LOGIN_REGISTER)
                .post(body)
                .build();
        SecureOkHttpClient.create().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finish("账号同步失败，请稍后重试或重新登录");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response httpResponse = response) {
                    String responseText = httpResponse.body() != null ? httpResponse.body().string() : "";
                    JsonObject json = JsonParser.parseString(responseText).getAsJsonObject();
                    // Any code other than 1 fails with the server's msg when present; a non-object
                    // body or missing fields throw and end in the generic failure message.
                    if (json.get("code").getAsInt() != 1) {
                        finish(json.has("msg") ? json.get("msg").getAsString() : "请重新登录支付宝账号");
                        return;
                    }
                    JsonObject data = json.getAsJsonObject("data");
                    // The server must return this app's package in data; otherwise nothing is
                    // saved.
                    if (!data.has("package_name") || !"com.raldetra.print".equals(data.get("package_name").getAsString())) {
                        finish("账号同步尚未完成，请稍后重试");
                        return;
                    }
                    // 请求期间账号被切换时不覆盖当前登录数据
                    if (!user.isLoggedIn()
                            || !user.isAlipayLogin()
                            || !userId.equals(user.getUserId())
                            || !alipayAccount.equals(user.getAlipayAccount())) {
                        finish("账号已切换，请刷新页面");
                        return;
                    }
                    // Saves the response as the new login data and calls
                    // SigmobSdkInitUtil.updateCustomMap before reporting success.
                    user.saveAlipayLoginData(json, alipayAccount, "");
                    SigmobSdkInitUtil.updateCustomMap(app);
                    finish(null);
                } catch (Exception e) {
                    finish("账号同步失败，请重新登录支付宝账号");
                }
            }
        });
    }

    /**
     * 取出全部等待者并重置状态，然后在主线程回调结果。
     */
    private static void finish(String message) {
        List<Result> callbacks;
        synchronized (waiting) {
            // Callbacks are copied and the state reset inside the lock but run outside it, so a
            // callback may start a new ensure.
            callbacks = new ArrayList<>(waiting);
            waiting.clear();
            running = false;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Result callback : callbacks) {
                callback.done(message);
            }
        });
    }
}
