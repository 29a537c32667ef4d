/*
 * Loads commission-rule descriptions from the check_num endpoint. Logged-in users go through
 * InvitationApi.request, which shares its daily cache and request merging. Logged-out users get a
 * direct POST with empty user_id and token, on a client with a 12-second call timeout. Results
 * reach the callback on the main thread, and an empty list leaves loadInto's intro text in place.
 */
package com.raldetra.print.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldetra.print.R;
import com.raldetra.print.UserDataManager;
import com.raldetra.print.model.InvitationCommissionRules;
import com.raldetra.print.net.ApiConstants;
import com.raldetra.print.net.SecureOkHttpClient;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** 邀请佣金规则文案的加载。 */
public final class InvitationCommission {
    public interface Result {
        void done(List<String> descriptions);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final OkHttpClient CLIENT = SecureOkHttpClient.newBuilder()
            .callTimeout(12, TimeUnit.SECONDS)
            .build();

    private InvitationCommission() {
    }

    /**
     * Shows the intro string at once, so the view is not blank while loading. It is replaced only
     * when at least one description arrives.
     */
    public static void loadInto(Context context, TextView target) {
        target.setText(R.string.login_commission_intro);
        target.setVisibility(View.VISIBLE);
        load(context, descriptions -> {
            if (!descriptions.isEmpty()) {
                target.setText(TextUtils.join("\n", descriptions));
            }
            target.setVisibility(View.VISIBLE);
        });
    }

    public static void load(Context context, Result callback) {
        UserDataManager user = new UserDataManager(context);
        boolean loggedIn = user.isLoggedIn();
        String userId = loggedIn ? user.getUserId() : "";
        String token = loggedIn ? user.getToken() : "";
        // The logged-in path ends here. Its account checks happen inside InvitationApi, which
        // skips the callback if the account changed.
        if (loggedIn) {
            InvitationApi.request(context, ApiConstants.CHECK_NUM,
                    new FormBody.Builder(),
                    (data, message) -> callback.done(
                            InvitationCommissionRules.descriptions(data)));
            return;
        }
        Request request = new Request.Builder()
                .url(ApiConstants.CHECK_NUM)
                .post(new FormBody.Builder()
                        .add("user_id", userId)
                        .add("token", token)
                        .add("packagename", "com.raldetra.print")
                        .build())
                .build();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException error) {
                // A network failure gives an empty list rather than an error, so the caller keeps
                // its fallback text.
                deliver(Collections.emptyList());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                List<String> descriptions = Collections.emptyList();
                try (Response safeResponse = response) {
                    if (safeResponse.isSuccessful() && safeResponse.body() != null) {
                        JsonObject root = JsonParser.parseString(
                                safeResponse.body().string()).getAsJsonObject();
                        if (root.get("code").getAsInt() == 1) {
                            descriptions = InvitationCommissionRules.descriptions(
                                    root.getAsJsonObject("data"));
                        }
                    }
                } catch (Exception ignored) {
                }
                deliver(descriptions);
            }

            private void deliver(List<String> descriptions) {
                MAIN.post(() -> {
                    // Drops the result if the user logged in while this anonymous request was
                    // running.
                    if (loggedIn != user.isLoggedIn()) {
                        return;
                    }
                    if (loggedIn && (!Objects.equals(userId, user.getUserId())
                            || !Objects.equals(token, user.getToken()))) {
                        return;
                    }
                    callback.done(descriptions);
                });
            }
        });
    }
}
