/*
 * Receives the WeChat OpenSDK result of an authorization request and checks its state token. It
 * then runs a two-step server login: the auth code is posted to the oauth endpoint, and the
 * returned openid and login_ticket are posted to the login endpoint. On success the account and
 * WeChat profile are stored through UserDataManager. The activity then either closes or stays open
 * under an invitation dialog when no invite is bound yet. The loginInFlight and
 * waitingForInvitation flags stop repeated SDK results from being handled while a request or that
 * dialog is pending. Both flags survive recreation through the saved state bundle: a login still in
 * flight carries on and stores the account, while the new instance closes instead of handing the
 * spent intent to the SDK again. Failures in either login request end in a toast and finish().
 */
package com.raldetra.print.wxapi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldetra.print.R;
import com.raldetra.print.SmokeApplication;
import com.raldetra.print.UserDataManager;
import com.raldetra.print.net.ApiConstants;
import com.raldetra.print.net.SecureOkHttpClient;
import com.raldetra.print.util.ImmersiveMode;
import com.raldetra.print.util.ImmersiveUtil;
import com.raldetra.print.util.InstallInvitationExperiment;
import com.raldetra.print.util.InvitationApi;
import com.raldetra.print.util.InvitationDailyCache;
import com.raldetra.print.util.InvitationDialog;
import com.raldetra.print.util.SigmobSdkInitUtil;
import com.raldetra.print.util.WeChatLoginManager;
import com.raldetra.print.util.WelfareWelcomeDialog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {
    /**
     * Both login steps use this one client; its callbacks run off the UI thread, so every UI
     * change from them is posted with runOnUiThread.
     */
    private final OkHttpClient secureHttpClient = SecureOkHttpClient.create();

    private static final String TAG = "WXEntryActivity";

    private IWXAPI wxApi;
    private ProgressDialog progressDialog;
    /**
     * Set once the auth code is accepted and never cleared, so onResp and onNewIntent ignore any
     * further SDK results and one activity instance starts at most one server login.
     */
    private boolean loginInFlight;
    /**
     * True while the post-login invitation dialog is expected; it blocks back presses and SDK
     * handling, is written to the saved state, and is reset only by the dialog's completion
     * callback.
     */
    private boolean waitingForInvitation;

    /**
     * Keeps the invitation or retry dialog currently shown so a repeat call does not stack a
     * second one and onDestroy can dismiss it.
     */
    private AlertDialog invitationDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity has no layout of its own; a splash image hidden from accessibility fills
        // the window behind the progress and invitation dialogs.
        ImageView splash = new ImageView(this);
        splash.setImageResource(R.drawable.print_splash);
        splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splash.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        setContentView(splash);
        ImmersiveMode.apply(this);

        // Neither back nor an outside touch can cancel the spinner, so it stays up for the whole
        // request chain until hideLoading removes it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("微信登录中...");

        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        // After recreation with the invitation still pending and the user already logged in, the
        // dialog is shown again instead of handing the launch intent to the SDK a second time.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean("waiting_for_invitation", false)
                && new UserDataManager(this).isLoggedIn()) {
            showInvitationAfterLogin();
        } else if (savedInstanceState != null && savedInstanceState.getBoolean("login_in_flight", false)) {
            finish();
        } else {
            wxApi.handleIntent(getIntent(), this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImmersiveMode.apply(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) ImmersiveMode.apply(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current, but the intent reaches the SDK only when no login or
        // invitation step is already running.
        setIntent(intent);
        if (!waitingForInvitation && !loginInFlight && wxApi != null) {
            wxApi.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d(TAG, "onReq: " + req);
    }

    @Override
    public void onResp(BaseResp resp) {
        // Results arriving after a login started or while the invitation dialog is expected are
        // dropped without finishing the activity.
        if (waitingForInvitation || loginInFlight) {
            return;
        }
        Log.d(TAG, "onResp errCode=" + resp.errCode + ", type=" + resp.getType());
        // Any response that is not an auth result just closes the activity.
        if (!(resp instanceof SendAuth.Resp)) {
            finish();
            return;
        }

        SendAuth.Resp authResp = (SendAuth.Resp) resp;
        // The returned state must be accepted by WeChatLoginManager before the code is used;
        // otherwise the user is told the login state expired.
        if (!WeChatLoginManager.consumeState(this, authResp.state)) {
            showToastAndFinish("微信登录状态已失效，请重新登录");
            return;
        }

        // Only ERR_OK continues; cancel and denial get their own messages, and every other error
        // code gets the generic retry message.
        switch (authResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // Set before the request starts so a second callback during the network round trip
                // is ignored.
                loginInFlight = true;
                requestWechatOauth(authResp.code);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                showToastAndFinish("已取消微信登录");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                showToastAndFinish("微信授权被拒绝");
                break;
            default:
                showToastAndFinish("微信登录失败，请重试");
                break;
        }
    }

    /**
     * Step one: exchanges the auth code for openid, profile fields and a login_ticket; on success
     * it continues into reportWeChatLogin from the OkHttp callback thread.
     */
    private void requestWechatOauth(String code) {
        showLoading();

        // A null code is sent as an empty string.
        FormBody body = new FormBody.Builder()
                .add("code", code == null ? "" : code)
                .add("package_name", "com.raldetra.print")
                .build();

        Request request = new Request.Builder()
                .url(ApiConstants.WECHAT_LOGIN_OAUTH)
                .post(body)
                .build();

        secureHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "wechat_login/oauth request failed", e);
                showToastAndFinish("微信登录失败，请重试");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A body that fails to read, or an empty or non-object one that makes
                // getAsJsonObject throw, ends in the catch and the generic failure toast.
                Log.d(TAG, "wechat_login/oauth HTTP=" + response.code());
                try {
                    String json = response.body() != null ? response.body().string() : "";
                    JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                    // A missing code counts as 0, so a body such as {"msg":"x"} shows x and
                    // finishes; success also needs a JSON object under data.
                    int code = root.has("code") ? root.get("code").getAsInt() : 0;
                    if (code != 1 || !root.has("data") || !root.get("data").isJsonObject()) {
                        String msg = root.has("msg") ? root.get("msg").getAsString() : "微信登录失败";
                        showToastAndFinish(msg);
                        return;
                    }
                    JsonObject data = root.getAsJsonObject("data");
                    // openid and login_ticket are required; nickname falls back to a default
                    // label, while headimgurl and unionid may stay empty.
                    String openId = getString(data, "openid");
                    if (openId.isEmpty()) {
                        showToastAndFinish("微信登录失败，请重试");
                        return;
                    }
                    String nickName = getString(data, "nickname");
                    String headImg = getString(data, "headimgurl");
                    if (nickName.isEmpty()) nickName = "微信用户";
                    String loginTicket = getString(data, "login_ticket");
                    if (loginTicket.isEmpty()) {
                        showToastAndFinish("微信授权信息不完整，请重试");
                        return;
                    }
                    reportWeChatLogin(openId, nickName, headImg, getString(data, "unionid"), loginTicket);
                } catch (Exception e) {
                    Log.e(TAG, "wechat_login/oauth parse failed", e);
                    showToastAndFinish("微信登录失败，请重试");
                }
            }
        });
    }

    /**
     * Step two: registers the login with the openid and login_ticket from step one plus a device
     * identifier from SmokeApplication; mobile, invite code, MAC and location are sent empty.
     */
    private void reportWeChatLogin(String openId, String nickName, String headImg, String unionId, String loginTicket) {
        FormBody body = new FormBody.Builder()
                .add("openid", openId)
                .add("unionid", unionId)
                .add("login_ticket", loginTicket)
                .add("mobile", "")
                .add("user_name", nickName == null ? "" : nickName)
                .add("invite_code", "")
                .add("oaid", SmokeApplication.getOaidOrAndroidId(this))
                .add("package_name", "com.raldetra.print")
                .add("mac_address", "")
                .add("latitude", "")
                .add("longitude", "")
                .build();

        Request request = new Request.Builder()
                .url(ApiConstants.WECHAT_LOGIN)
                .post(body)
                .build();

        secureHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "wechat_login/index request failed", e);
                showToastAndFinish("登录失败，请重试");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // As in step one, a missing or non-object body ends in the catch and the generic
                // failure toast.
                Log.d(TAG, "wechat_login/index HTTP=" + response.code());
                try {
                    String json = response.body() != null ? response.body().string() : "";
                    JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                    int code = root.has("code") ? root.get("code").getAsInt() : 0;
                    if (code != 1) {
                        String msg = root.has("msg") ? root.get("msg").getAsString() : "登录失败";
                        showToastAndFinish(msg);
                        return;
                    }
                    // The whole response root and the WeChat profile are saved on the network
                    // thread before switching to the UI thread.
                    UserDataManager mgr = new UserDataManager(WXEntryActivity.this);
                    mgr.saveUserLoginData(root);
                    mgr.saveWeChatProfile(openId, nickName, headImg);
                    SigmobSdkInitUtil.updateCustomMap(WXEntryActivity.this);
                    runOnUiThread(() -> {
                        // The login is stored; an instance destroyed meanwhile shows nothing more.
                        if (isDestroyed()) return;
                        hideLoading();
                        Toast.makeText(WXEntryActivity.this, "微信登录成功", Toast.LENGTH_SHORT).show();
                        WelfareWelcomeDialog.markLogin(WXEntryActivity.this);
                        // A user already bound to an inviter is done; otherwise the activity stays
                        // open under the invitation dialog until its callback finishes it.
                        if (mgr.isInviteBound()) {
                            finish();
                        } else {
                            showInvitationAfterLogin();
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "wechat_login/index parse failed", e);
                    showToastAndFinish("登录失败，请重试");
                }
            }
        });
    }

    /**
     * The flag is set even when a dialog is already showing, so back presses and SDK intents stay
     * blocked; the showing check prevents a second dialog on repeat calls.
     */
    private void showInvitationAfterLogin() {
        waitingForInvitation = true;
        if (invitationDialog != null && invitationDialog.isShowing()) return;
        // This callback is the only place waitingForInvitation is reset.
        invitationDialog = InvitationDialog.showForLogin(this, () -> {
            waitingForInvitation = false;
            finish();
        });
    }

    /**
     * Asks InstallInvitationExperiment for an install-linked invitation token. With an invite
     * already bound it just closes; with an empty token it falls back to the manual invitation
     * dialog; otherwise it binds automatically.
     */
    private void prepareInstallationInvitation() {
        showLoading();
        progressDialog.setMessage("正在识别安装包邀请信息…");
        InstallInvitationExperiment.prepareLogin(this, (code, token) -> {
            // The result may arrive after the activity has started closing, so it returns without
            // touching dialogs.
            if (isFinishing() || isDestroyed()) return;
            if (new UserDataManager(this).isInviteBound()) {
                hideLoading();
                finish();
                return;
            }
            if (token.isEmpty()) {
                hideLoading();
                invitationDialog = InvitationDialog.showForLogin(this, this::finish);
                return;
            }
            bindInstallationInvitation(token);
        });
    }

    /**
     * Posts the token to the bind endpoint. On invite_bound true it saves the invitation data,
     * invalidates the daily invitation cache and marks the experiment done before closing.
     */
    private void bindInstallationInvitation(String token) {
        if (isFinishing() || isDestroyed()) return;
        showLoading();
        progressDialog.setMessage("正在自动绑定邀请关系…");
        InvitationApi.request(this, ApiConstants.BASE_API_URL + "/api/invite_apk_experiment/bind",
                new FormBody.Builder().add("invite_token", token), (root, msg) -> {
            if (isFinishing() || isDestroyed()) return;
            hideLoading();
            if (root != null && root.has("invite_bound") && root.get("invite_bound").getAsBoolean()) {
                new UserDataManager(this).saveInvitationData(root);
                InvitationDailyCache.invalidate(this);
                InstallInvitationExperiment.markCompleted(this);
                Toast.makeText(this, "邀请关系已自动绑定", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // Any other outcome, including a null root, shows a retry dialog. Retry re-enters
                // this method with the same token, and both the negative button and cancel close
                // the activity.
                ImmersiveUtil.showImmersive(invitationDialog = new AlertDialog.Builder(this)
                        .setTitle("邀请关系暂未绑定")
                        .setMessage(msg == null ? "请重试自动绑定" : msg)
                        .setPositiveButton("重试", (d, w) -> bindInstallationInvitation(token))
                        .setNegativeButton("稍后重试", (d, w) -> finish())
                        .setOnCancelListener(d -> finish())
                        .create());
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving the flag lets onCreate restore the invitation dialog instead of re-handling the
        // launch intent.
        outState.putBoolean("waiting_for_invitation", waitingForInvitation);
        outState.putBoolean("login_in_flight", loginInFlight);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // While the invitation dialog is pending, back on the activity itself does nothing.
        if (!waitingForInvitation) super.onBackPressed();
    }

    /**
     * Returns "" for a null object or key, a missing key, a JSON null, or a value getAsString
     * cannot convert, so callers only need isEmpty checks.
     */
    private static String getString(JsonObject obj, String key) {
        if (obj == null || key == null || !obj.has(key) || obj.get(key).isJsonNull()) return "";
        try { return obj.get(key).getAsString(); } catch (Exception e) { return ""; }
    }

    private void showLoading() {
        // Posted to the UI thread because OkHttp callbacks call it too; any exception from showing
        // the dialog is ignored.
        runOnUiThread(() -> {
            try {
                if (progressDialog != null && !progressDialog.isShowing()) {
                    ImmersiveUtil.showImmersive(progressDialog);
                }
            } catch (Exception ignored) {}
        });
    }

    /**
     * Runs on the calling thread; unlike showLoading it does not post to the UI thread.
     */
    private void hideLoading() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        } catch (Exception ignored) {}
    }

    /**
     * Posted to the UI thread because several callers are OkHttp callbacks; it hides the spinner
     * before the toast so nothing is left showing over a finished activity.
     */
    private void showToastAndFinish(String msg) {
        runOnUiThread(() -> {
            hideLoading();
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        // The dismiss listener is cleared first so any listener attached to the dialog does not
        // run during teardown.
        if (invitationDialog != null) {
            invitationDialog.setOnDismissListener(null);
            invitationDialog.dismiss();
        }
        hideLoading();
        super.onDestroy();
    }
}
