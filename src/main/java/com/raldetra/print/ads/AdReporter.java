/*
 * Carries one ad event from the eligibility check through reward settlement to click reporting,
 * using static caches that every ad page shares. checkAdAvailable waits for the ad SDK and checks
 * consent, login and device security, then posts check/index. On success it records which account
 * owns the event and caches its ad_token, page_type and event_id under a "type|pageType" key.
 * uploadAdInfo later takes that event_id, or a new UUID, and posts ad_data/add at most once at a
 * time per event. reportClick holds a click in pendingClicks until that add succeeds and then
 * sends is_click. All shared maps and sets are guarded by the class lock, because OkHttp callbacks
 * run on background threads.
 */
package com.raldetra.print.ads;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldetra.print.R;
import com.raldetra.print.SmokeApplication;
import com.raldetra.print.UserDataManager;
import com.raldetra.print.net.ApiConstants;
import com.raldetra.print.net.SecureOkHttpClient;
import com.raldetra.print.security.SecurityCheckUtil;
import com.raldetra.print.util.PrivacyConsentManager;
import com.raldetra.print.util.SigmobSdkInitUtil;
import com.raldetra.print.util.TodayAdRecords;
import com.raldetra.print.util.TodayCoinManager;
import com.windmill.sdk.models.AdInfo;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 广告上报管理器（全局缓存，各广告页共用）
 *
 * 缓存资格检查返回的 ad_token、page_type 和 event_id，供 add 接口使用。
 *
 * 上报流程：
 *   check/index → add（携带 ad_token/page_type/event_id）
 *   → 广告展示 → [用户点击广告] is_click
 */
public final class AdReporter {

    private static final String TAG = "AdReporter";
    /**
     * One client serves every request in this class: check, config refresh, add, is_click and
     * fail_count.
     */
    private static final OkHttpClient client = SecureOkHttpClient.create();

    /** 全局缓存：type → ad_token（供 add 接口使用），消耗后清除 */
    private static final java.util.Map<String, String> adTokens = new java.util.HashMap<>();
    /** 全局缓存：type → page_type（供 add 接口使用），消耗后清除 */
    private static final java.util.Map<String, String> adPageTypes = new java.util.HashMap<>();
    /**
     * Keyed by requestKey(type, pageType). cacheAdRequest appends event IDs in the order checks
     * succeed, and the createEventId overloads take them from the front (FIFO).
     */
    private static final java.util.Map<String, java.util.ArrayDeque<String>> pendingEventIds = new java.util.HashMap<>();
    /** 全局缓存：event_id → 本次实际请求的 ad_token */
    private static final java.util.Map<String, String> adTokensByEventId = new java.util.HashMap<>();
    /**
     * Per-event page_type, kept until markAdEventUploaded removes it after a successful add;
     * getAdPageType and tracePageType read it without consuming it.
     */
    private static final java.util.Map<String, String> adPageTypesByEventId = new java.util.HashMap<>();
    /**
     * Clicks that arrived before their event's add succeeded, keyed by event_id;
     * markAdEventUploaded sends and removes the entry.
     */
    private static final java.util.Map<String, PendingClick> pendingClicks = new java.util.HashMap<>();
    /**
     * Maps each event_id to the account key captured when its check was sent. Only logged-in
     * checks write here, so guest events have no owner and rely on guestSplashEvents instead.
     */
    private static final java.util.Map<String, String> eventOwners = new java.util.HashMap<>();
    /**
     * Local event IDs created for guests on type "2" checks; they let canReportEvent pass without
     * an owner and make getEventUserId send the fixed fallback user_id.
     */
    private static final java.util.Set<String> guestSplashEvents = new java.util.HashSet<>();
    /**
     * Events whose add was accepted; a second add for them is skipped, and only events in this set
     * may send is_click.
     */
    private static final java.util.Set<String> uploadedEvents = new java.util.HashSet<>();
    /**
     * Events with an add request in flight; every failure path removes the ID so a later call can
     * retry the same event.
     */
    private static final java.util.Set<String> uploadingEvents = new java.util.HashSet<>();
    private static final java.util.Set<String> reportingClickEvents = new java.util.HashSet<>();
    /**
     * An event is claimed here before its is_click is sent, and released again on a failed or
     * rejected send, so at most one is_click per event is outstanding.
     */
    private static final java.util.Set<String> reportedClickEvents = new java.util.HashSet<>();

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private AdReporter() {}

    /** 资格检查回调：成功时交回 allow_perk 信息和本次 event_id。 */
    public interface CheckCallback {
        /**
         * @param isAvailable    是否可以展示广告
         * @param msg            服务端消息或失败原因文案
         * @param allowPerk      服务端返回的 allow_perk
         * @param allowPerkMoney 服务端返回的 allow_perk_money
         * @param eventId        本次广告事件 ID；失败时为空串
         */
        void onResult(boolean isAvailable, String msg, int allowPerk, String allowPerkMoney, String eventId);
    }

    /** add 接口成功后的回调。 */
    public interface UploadCallback {
        /**
         * @param eventId 本次广告事件 ID
         * @param money   服务端返回的 score，缺省为本地计算的金额
         */
        void onUploaded(String eventId, String money);
    }

    /**
     * 检查当前是否允许请求广告。
     */
    public static void checkAdAvailable(Context context, String type, String adScene,
                                        CheckCallback callback) {
        // With no security handler, a failed security check is reported through callback.onResult
        // using the check's failedReason.
        checkAdAvailable(context, type, adScene, callback, null);
    }

    public static void checkAdAvailable(Context context, String type, String adScene,
                                        CheckCallback callback,
                                        Consumer<SecurityCheckUtil.SecurityCheckResult> securityBlockCallback) {
        // Starts the SDK wait loop at retry 0.
        awaitSdkThenCheck(context, type, adScene, callback, 0, securityBlockCallback);
    }

    private static void awaitSdkThenCheck(Context context, String type, String adScene,
                                          CheckCallback callback, int retryCount,
                                          Consumer<SecurityCheckUtil.SecurityCheckResult> securityBlockCallback) {
        // 没有隐私授权不得请求广告资格。
        if (context == null || !PrivacyConsentManager.hasConsent(context)) {
            if (callback != null) {
                // Every failure result carries an empty event_id, so callers cannot cache or
                // report a refused event.
                callback.onResult(false, "请先同意隐私政策", 0, "", "");
            }
            return;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // A closing Activity ends the flow silently, so the caller receives no callback at all
            // in this case.
            if (activity.isFinishing() || activity.isDestroyed()) return;
        }
        // 广告 SDK 未就绪前每 200ms 重试，最多 30 次。
        if (!SigmobSdkInitUtil.isInitialized()) {
            // 30 retries at 200 ms each give the SDK about 6 seconds before the check is failed.
            if (retryCount >= 30) {
                if (callback != null) {
                    callback.onResult(false, "广告初始化失败，请稍后重试", 0, "", "");
                }
                return;
            }
            // SDK initialisation is requested only on the first attempt; later retries just poll
            // isInitialized.
            if (retryCount == 0
                    && context.getApplicationContext() instanceof SmokeApplication) {
                ((SmokeApplication) context.getApplicationContext()).initAdSdkIfNeeded();
            }
            // Retries are posted to the main looper, so after any wait the check runs on the main
            // thread whatever thread first called it.
            new android.os.Handler(android.os.Looper.getMainLooper())
                    .postDelayed(() -> awaitSdkThenCheck(context, type, adScene,
                            callback, retryCount + 1, securityBlockCallback), 200);
            return;
        }
        checkAdAvailableAfterSdk(context, type, adScene, callback, securityBlockCallback);
    }

    private static void checkAdAvailableAfterSdk(Context context, String type, String adScene,
                                                 CheckCallback callback,
                                                 Consumer<SecurityCheckUtil.SecurityCheckResult> securityBlockCallback) {
        if (context == null) {
            if (callback != null) callback.onResult(false, "页面不可用", 0, "", "");
            return;
        }
        UserDataManager dataManager = new UserDataManager(context);
        // Guests never reach the server: the result is decided locally and always reports
        // available with allowPerk 0.
        if (!dataManager.isLoggedIn()) {
            // 游客仅为开屏广告生成本地 event_id。
            String guestEventId = "";
            // Only type "2" gets a guest event_id, cached with an empty token and page type "0";
            // other types return success with an empty event_id.
            if (AdConstants.TYPE_SPLASH.equals(type)) {
                guestEventId = createEventId();
                synchronized (AdReporter.class) {
                    guestSplashEvents.add(guestEventId);
                }
                cacheAdRequest(type, "", guestEventId, "0");
            }
            if (callback != null) callback.onResult(true, "", 0, "", guestEventId);
            return;
        }

        SecurityCheckUtil.SecurityCheckResult securityResult =
                SecurityCheckUtil.performSecurityCheck(context);
        // When a security handler is supplied it takes the failure instead of callback, and
        // callback is then not called.
        if (!securityResult.isSecure) {
            if (securityBlockCallback != null) {
                securityBlockCallback.accept(securityResult);
            } else if (callback != null) {
                callback.onResult(false, securityResult.failedReason, 0, "", "");
            }
            return;
        }

        // Snapshot the account used for this check; the account can switch
        // before the asynchronous response arrives.
        final String requestAccountKey = TodayCoinManager.getCurrentAccountKey(context);
        final String requestUserId = getUserId(dataManager);
        // Type "2" is always page type "0", and other types map adScene to a page type. The same
        // value keys the cached event_id, so createEventId(type, pageType) must be given the same
        // pair.
        final String pageType = AdConstants.TYPE_SPLASH.equals(type) ? String.valueOf(AdConstants.PAGE_TYPE_NONE) : AdConstants.getPageTypeParam(adScene);

        // safe() turns null values into empty strings before they reach FormBody.Builder.add.
        FormBody body = new FormBody.Builder()
                .add("user_id", safe(requestUserId))
                .add("oaid", safe(SmokeApplication.getOaidOrAndroidId(context)))
                .add("type", safe(type))
                .add("page_type", safe(pageType))
                .add("packagename", "com.raldetra.print")
                .add("version", "10.0.1")
                .add("phone_model", safe(android.os.Build.MODEL))
                .add("device_name", safe(android.os.Build.DEVICE))
                .build();

        Request request = new Request.Builder()
                .url(ApiConstants.CHECK_INDEX)
                .post(body)
                .build();

        // The result is delivered on an OkHttp worker thread here, while the early exits above
        // call back on the caller's thread or the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) callback.onResult(false, "广告资格检查失败，请重试", 0, "", "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the response on every path, including the early return
                // for a non-2xx status.
                try (response) {
                    if (!response.isSuccessful()) {
                        if (callback != null) callback.onResult(false, "广告资格检查失败，请重试", 0, "", "");
                        return;
                    }
                    // string() can throw IOException, which the outer catch turns into a failed
                    // result.
                    String respStr = response.body() != null ? response.body().string() : "";
                    boolean isAvailable = false;
                    int allowPerk = 0;
                    String msg = "";
                    String adToken = "";
                    String eventId = "";
                    String allowPerkMoney = "";
                    // Malformed JSON leaves every value at its default, so the check counts as
                    // unavailable, with msg set only if it had already been read.
                    try {
                        JsonObject json = JsonParser.parseString(respStr).getAsJsonObject();
                        if (json.has("msg")) {
                            msg = json.get("msg").getAsString();
                        }
                        // Fields are read only when code is 1 and data is an object; availability
                        // itself is decided by AdRequestPolicy.serverAllows on the whole response.
                        if (json.has("code") && json.get("code").getAsInt() == 1
                                && json.has("data") && json.get("data").isJsonObject()) {
                            JsonObject data = json.getAsJsonObject("data");
                            isAvailable = AdRequestPolicy.serverAllows(json);
                            allowPerk = data.has("allow_perk") ? data.get("allow_perk").getAsInt() : 0;
                            if (data.has("allow_perk_money")) {
                                allowPerkMoney = data.get("allow_perk_money").getAsString();
                            }
                            // A JSON null is skipped because calling getAsString on JsonNull
                            // throws, which would discard every field already parsed.
                            if (data.has("ad_token") && !data.get("ad_token").isJsonNull()) {
                                adToken = data.get("ad_token").getAsString();
                            }
                            if (data.has("event_id") && !data.get("event_id").isJsonNull()) {
                                eventId = data.get("event_id").getAsString();
                            }
                        }
                    } catch (Exception ignored) {}

                    // A late check result cannot authorise the currently visible
                    // account after an account switch.
                    if (!requestAccountKey.equals(TodayCoinManager.getCurrentAccountKey(context))) {
                        isAvailable = false;
                    }

                    if (isAvailable) {
                        // If the server does not return an event_id, generate one on the client.
                        if (eventId.isEmpty()) {
                            eventId = createEventId();
                        }
                        // The owner is recorded before the event is cached, so any later
                        // canAccountEvent or canReportEvent call for this ID can find the owner.
                        synchronized (AdReporter.class) {
                            eventOwners.put(eventId, requestAccountKey);
                        }
                        // For example, type "1" with page type "3", token "t" and event "e"
                        // appends "e" to the "1|3" queue and stores "t" and "3" under "e".
                        cacheAdRequest(type, adToken, eventId, pageType);
                    }
                    if (callback != null) {
                        // When the check is refused, eventId may still hold the server's value,
                        // but it is neither cached nor given an owner.
                        callback.onResult(isAvailable, msg, allowPerk, allowPerkMoney, eventId);
                    }
                } catch (IOException e) {
                    if (callback != null) callback.onResult(false, "广告资格检查失败，请重试", 0, "", "");
                }
            }
        });
    }

    /**
     * 从后端获取安全检测配置、提现配置和广告上限配置，写入本地缓存。
     *
     * @param context    应用上下文
     * @param userId     用户 ID
     * @param onComplete 回调（无论成功失败均触发，可为 null）
     */
    public static void refreshSecurityConfig(Context context, String userId, Runnable onComplete) {
        // onComplete runs on every path, including for guests and a null context, so callers can
        // always chain on it.
        if (context == null || !new UserDataManager(context).isLoggedIn()) {
            if (onComplete != null) onComplete.run();
            return;
        }
        // The account key and token are snapshotted so that a response arriving after a logout or
        // account switch can be discarded.
        final String requestAccountKey = TodayCoinManager.getCurrentAccountKey(context);
        final String requestToken = new UserDataManager(context).getToken();

        FormBody body = new FormBody.Builder()
                .add("user_id", safe(userId))
                .add("token", safe(requestToken))
                .add("oaid", safe(SmokeApplication.getOaidOrAndroidId(context)))
                .add("packagename", "com.raldetra.print")
                .build();

        Request request = new Request.Builder()
                .url(ApiConstants.CHECK_NUM)
                .post(body)
                .build();

        // On the network paths onComplete runs on an OkHttp worker thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (onComplete != null) onComplete.run();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String respStr = response.body() != null ? response.body().string() : "";
                    JsonObject json = JsonParser.parseString(respStr).getAsJsonObject();
                    if (json.has("code") && json.get("code").getAsInt() == 1
                            && json.has("data") && json.get("data").isJsonObject()) {
                        // If the account or token changed while the request was in flight, nothing
                        // is saved, so one login's config never lands in another's storage.
                        if (!requestAccountKey.equals(TodayCoinManager.getCurrentAccountKey(context))
                                || !safe(requestToken).equals(safe(new UserDataManager(context).getToken()))) {
                            if (onComplete != null) onComplete.run();
                            return;
                        }
                        JsonObject data = json.getAsJsonObject("data");

                        // total_withdraw：累计提现金额，写入 ad_stats SharedPreferences
                        if (data.has("total_withdraw") && !data.get("total_withdraw").isJsonNull()) {
                            context.getSharedPreferences("ad_stats", Context.MODE_PRIVATE)
                                    .edit().putString("total_withdraw", data.get("total_withdraw").getAsString()).apply();
                        }

                        // 解析安全检测配置并写入本地 SharedPreferences
                        int isVpn = 1;
                        // A missing is_vpn or is_check defaults to 1, while the jl_max, cp_max and
                        // countdown values below default to 0.
                        if (data.has("is_vpn")) isVpn = data.get("is_vpn").getAsInt();
                        int isCheck = 1;
                        if (data.has("is_check")) isCheck = data.get("is_check").getAsInt();
                        String sharingRatio = "";
                        if (data.has("sharing_ratio")) sharingRatio = data.get("sharing_ratio").getAsString();

                        // 解析提现金额配置
                        String singleMoney = "";
                        if (data.has("withdraw_money") && !data.get("withdraw_money").isJsonNull()) {
                            // An array value is stored as its JSON text, for example [1,2]; a
                            // scalar is stored as its plain string.
                            singleMoney = data.get("withdraw_money").isJsonArray() ? data.get("withdraw_money").toString() : data.get("withdraw_money").getAsString();
                        }
                        String randomMoney = "";
                        if (data.has("withdraw_num") && !data.get("withdraw_num").isJsonNull()) {
                            randomMoney = data.get("withdraw_num").isJsonArray() ? data.get("withdraw_num").toString() : data.get("withdraw_num").getAsString();
                        }

                        int jlMax = 0;
                        if (data.has("jl_max")) jlMax = data.get("jl_max").getAsInt();
                        int cpMax = 0;
                        if (data.has("cp_max")) cpMax = data.get("cp_max").getAsInt();
                        long countdownTime = 0L;
                        if (data.has("countdown_time")) countdownTime = data.get("countdown_time").getAsLong();
                        long countdownHfTime = 0L;
                        if (data.has("countdown_hf_time")) countdownHfTime = data.get("countdown_hf_time").getAsLong();

                        UserDataManager dm = new UserDataManager(context);
                        dm.saveCheckConfig(isVpn, isCheck, sharingRatio);
                        dm.saveWithdrawConfig(singleMoney, randomMoney);
                        dm.saveAdMaxConfig(jlMax, cpMax);
                        // hf_max and ys_max fall back to -1 rather than 0, so a missing key is
                        // saved differently from an explicit zero.
                        int hfMax = data.has("hf_max") ? data.get("hf_max").getAsInt() : -1;
                        int ysMax = data.has("ys_max") ? data.get("ys_max").getAsInt() : -1;
                        dm.saveDisplayAdMaxConfig(hfMax, ysMax);
                        dm.saveCountdownTime(countdownTime, countdownHfTime);
                    }
                } catch (Exception ignored) {}
                // Also reached after a read or parse failure, because the catch above swallows it.
                if (onComplete != null) onComplete.run();
            }
        });
    }

    /**
     * 记录广告请求事件；仅在该事件可计入当前账号时写入 {@link TodayAdRecords}。
     *
     * @param context 应用上下文
     * @param eventId 广告事件 ID
     */
    public static void recordAdRequest(Context context, String eventId, String type, String memo) {
        // Writes the local daily record only when AdRequestPolicy.canAccount accepts the event's
        // owner for the current login.
        if (!canAccountEvent(context, eventId)) {
            return;
        }
        TodayAdRecords.request(context, eventId, type, memo);
    }

    /**
     * 上报广告奖励数据；event_id 取自资格检查缓存，无缓存时本地生成。
     *
     * @return 本次 event_id，未上报时为空串
     */
    public static String uploadAdInfo(Context context, AdInfo adInfo, String adScene) {
        // Shortcut with an empty memo and no upload callback.
        return uploadAdInfo(context, adInfo, adScene, "", null);
    }

    public static String uploadAdInfo(Context context, AdInfo adInfo, String adScene, String memo,
                                      UploadCallback callback) {
        // Guests get "" here, so a guest splash event is settled only through the overloads that
        // take an explicit event_id.
        if (context == null || adInfo == null || !new UserDataManager(context).isLoggedIn()) return "";
        final String type = AdConstants.getType(adScene);
        // Takes the oldest cached event_id for this type under any page type, or a new UUID that
        // has no recorded owner.
        final String eventId = createEventId(type);
        // An event that fails the ownership check returns "" and nothing is sent.
        if (!canAccountEvent(context, eventId)) return "";
        // For example, eCPM "3000" with a sharing ratio of 50 gives perkMoney "1.50" and
        // totalScore 0.03.
        uploadAdInfo(context, adInfo, type, calculateReward(context, adInfo.geteCPM()),
                calculateTotalScore(adInfo.geteCPM()), memo, "0.00", eventId, callback);
        return eventId;
    }

    public static void uploadAdInfo(Context context, AdInfo adInfo, String type, String perkMoney, double totalScore, String memo, String eventId,
                                    UploadCallback callback) {
        // Forwards with allowPerkMoney "0.00".
        uploadAdInfo(context, adInfo, type, perkMoney, totalScore, memo, "0.00", eventId, callback);
    }

    /** 调用后端 add 接口上报广告奖励数据，透传 SDK 返回的广告信息 */
    public static void uploadAdInfo(Context context, AdInfo adInfo, String type, String perkMoney, double totalScore, String memo, String allowPerkMoney, String eventId,
                                    UploadCallback callback) {
        if (context == null || adInfo == null) return;
        // canReportEvent also lets guest splash events through, so they can be settled without an
        // owner.
        if (!canReportEvent(context, eventId, type)) return;
        final UserDataManager dataManager = new UserDataManager(context);
        // The local reward record needs an accountable owner, so guest splash events are reported
        // to the server without being counted locally.
        if (canAccountEvent(context, eventId)) {
            TodayAdRecords.reward(context, eventId, type, memo,
                    adInfo.getNetworkName(), perkMoney);
        }

        // Both checks run under one lock, so an event that is already uploaded or in flight is
        // skipped. Set.add returns false when the ID is already in flight.
        synchronized (AdReporter.class) {
            if (uploadedEvents.contains(eventId)) {
                Log.d(TAG, "[AD_REPORT_FLOW] add duplicate skipped event_id=" + eventId);
                return;
            }
            if (!uploadingEvents.add(eventId)) {
                Log.d(TAG, "[AD_REPORT_FLOW] add duplicate skipped event_id=" + eventId);
                return;
            }
        }

        // The form's perk_money comes from allowPerkMoney; perkMoney is used only for the local
        // record and as the default accepted score.
        FormBody.Builder builder = new FormBody.Builder()
                .add("event_id", eventId)
                .add("packagename", "com.raldetra.print")
                .add("app_name", safe(context.getString(R.string.app_name)))
                .add("oaid", safe(SmokeApplication.getOaidOrAndroidId(context)))
                .add("type", safe(type))
                .add("perk_money", safe(allowPerkMoney))
                .add("user_id", safe(getEventUserId(dataManager, eventId)))
                .add("ip", safe(getLocalIpAddress()))
                .add("phone_model", safe(android.os.Build.MODEL))
                .add("device_name", safe(android.os.Build.DEVICE))
                .add("wifi_name", safe(getWifiName(context)))
                .add("total_score", String.valueOf(totalScore))
                .add("page_type", safe(getAdPageType(type, eventId)))
                .add("memo", safe(memo));

        builder.add("ad_info", AdTrace.snapshot(adInfo).toString());
        // trace is null when no trace session exists for this event, so every trace call is
        // guarded.
        AdTrace.Session trace = AdTrace.find(eventId);
        if (trace != null) trace.event("settlement_submit", adInfo);

        // 从内部缓存取出 ad_token 拼入请求
        String adToken = getAdToken(type, eventId);
        // The ad_token field is omitted entirely when no token was cached.
        if (!adToken.isEmpty()) {
            builder.add("ad_token", adToken);
        }

        String channel = dataManager.getChannel();
        if (channel != null && !channel.isEmpty()) {
            builder.add("channel", channel);
        }

        FormBody body = builder.build();

        Request request = new Request.Builder()
                .url(ApiConstants.UPLOAD_AD_INFO)
                .post(body)
                .build();

        Log.d(TAG, "[AD_REPORT_FLOW] add request event_id=" + eventId
                + ", type=" + type
                + ", platform=" + safe(adInfo.getNetworkName())
                + ", ecpm=" + safe(adInfo.geteCPM())
                + ", perk_money=" + safe(allowPerkMoney)
                + ", memo=" + safe(memo));
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Clearing the in-flight mark lets a later call retry the same event.
                synchronized (AdReporter.class) {
                    uploadingEvents.remove(eventId);
                }
                if (trace != null) trace.detail("settlement_upload_failed", "network_failure");
                Log.e(TAG, "[AD_REPORT_FLOW] add request failed event_id=" + eventId, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (response) {
                    String respStr = response.body() != null ? response.body().string() : "";
                    // Success needs both a 2xx status and a body whose code is 1; any other
                    // outcome releases the event for a retry.
                    if (!response.isSuccessful() || !isBusinessSuccess(respStr)) {
                        if (trace != null) trace.detail("settlement_rejected", "http=" + response.code());
                        synchronized (AdReporter.class) {
                            uploadingEvents.remove(eventId);
                        }
                        Log.e(TAG, "[AD_REPORT_FLOW] add rejected event_id=" + eventId
                                + ", http=" + response.code());
                        return;
                    }

                    // Defaults to perkMoney and is replaced by data.score when the response
                    // carries one; a parse error keeps the default.
                    String accepted = perkMoney;
                    try {
                        JsonObject json = JsonParser.parseString(respStr).getAsJsonObject();
                        if (json.has("data") && json.get("data").isJsonObject()) {
                            JsonObject data = json.getAsJsonObject("data");
                            if (data.has("score") && !data.get("score").isJsonNull()) {
                                accepted = data.get("score").getAsString();
                            }
                        }
                    } catch (RuntimeException ignored) {}

                    // The event is marked uploaded before callback runs, and any click already
                    // waiting is sent from markAdEventUploaded.
                    markAdEventUploaded(eventId);
                    if (trace != null) trace.detail("settlement_accepted", accepted);
                    if (callback != null) callback.onUploaded(eventId, accepted);
                } catch (IOException error) {
                    if (trace != null) trace.detail("settlement_upload_failed", "response_read_failure");
                    synchronized (AdReporter.class) {
                        uploadingEvents.remove(eventId);
                    }
                    Log.e(TAG, "[AD_REPORT_FLOW] add response failed event_id=" + eventId, error);
                }
            }
        });
    }

    /**
     * 广告被用户点击后调用，上报 is_click，同一事件只上报一次。
     *
     * @param context 上下文
     * @param eventId 广告事件 ID
     * @param type    广告类型
     */
    public static void reportClick(Context context, String eventId, String type, AdInfo adInfo, String memo) {
        // The trace logs the click even when the checks below go on to reject it.
        AdTrace.event(eventId, "click", adInfo);
        if (!canReportEvent(context, eventId, type)) return;
        if (canAccountEvent(context, eventId)) {
            TodayAdRecords.click(context, eventId, type, memo,
                    adInfo == null ? "" : adInfo.getNetworkName());
        }
        PendingClick pendingClick;
        synchronized (AdReporter.class) {
            // An event whose is_click is already claimed is ignored, so repeated clicks produce at
            // most one report.
            if (reportedClickEvents.contains(eventId)) {
                Log.d(TAG, "[AD_CLICK_FLOW] duplicate click skipped event_id=" + eventId);
                return;
            }
            // The application context is stored so a waiting click does not keep an Activity
            // referenced; a newer click for the same event replaces the older entry.
            pendingClick = new PendingClick(context.getApplicationContext(), eventId, safe(type),
                    safe(adInfo == null ? "" : adInfo.getPlacementId()),
                    safe(adInfo == null ? "" : adInfo.getNetworkName()), safe(memo));
            pendingClicks.put(eventId, pendingClick);

            // is_click is postponed until add has succeeded for this event.
            if (!uploadedEvents.contains(eventId)) {
                // The click stays in pendingClicks, and markAdEventUploaded sends it once add
                // succeeds.
                Log.d(TAG, "[AD_CLICK_FLOW] click waiting for add event_id=" + eventId);
                return;
            }
            // Claims the event under the lock, then leaves the lock before the network call.
            if (!reportedClickEvents.add(eventId)) {
                Log.d(TAG, "[AD_CLICK_FLOW] click already reported event_id=" + eventId);
                return;
            }
            pendingClicks.remove(eventId);
        }
        // Sent outside the synchronized block so no lock is held while sendAdClick builds and
        // enqueues the request.
        sendAdClick(pendingClick);
    }

    /**
     * 上报广告加载失败。
     */
    public static void reportAdFail(Context context, String type) {
        // Guests skip this report entirely.
        if (context == null || !new UserDataManager(context).isLoggedIn()) return;
        UserDataManager dataManager = new UserDataManager(context);
        FormBody body = new FormBody.Builder()
                .add("oaid", safe(SmokeApplication.getOaidOrAndroidId(context)))
                .add("user_id", safe(getUserId(dataManager)))
                .add("type", safe(type))
                .build();

        Request request = new Request.Builder()
                .url(ApiConstants.CHECK_FAIL_COUNT)
                .post(body)
                .build();

        // The outcome of this request is ignored in both callbacks.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 失败上报属于埋点，不影响主流程。
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 关闭响应体以释放连接，结果不影响当前页面。
                try (response) {
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });
    }

    /**
     * Send is_click for a click whose add report has succeeded.
     */
    private static void sendAdClick(PendingClick pendingClick) {
        // Permission is checked again at send time, because the account may have switched while
        // the click waited for add.
        if (!canReportEvent(pendingClick.context, pendingClick.eventId, pendingClick.type)) return;
        FormBody body = new FormBody.Builder()
                .add("event_id", pendingClick.eventId)
                .add("type", pendingClick.type)
                .add("user_id", safe(getEventUserId(new UserDataManager(pendingClick.context), pendingClick.eventId)))
                .add("oaid", safe(SmokeApplication.getOaidOrAndroidId(pendingClick.context)))
                .add("packagename", "com.raldetra.print")
                .build();

        Request request = new Request.Builder()
                .url(ApiConstants.AD_CLICK)
                .post(body)
                .build();

        Log.d(TAG, "[AD_CLICK_FLOW] is_click request event_id=" + pendingClick.eventId
                + ", type=" + pendingClick.type
                + ", placement_id=" + pendingClick.placementId
                + ", platform=" + pendingClick.networkName
                + ", memo=" + pendingClick.memo);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Releasing the claim lets a later reportClick resend. The pending entry has
                // already been removed, so only a new click triggers that.
                synchronized (AdReporter.class) {
                    reportingClickEvents.remove(pendingClick.eventId);
                    reportedClickEvents.remove(pendingClick.eventId);
                }
                Log.e(TAG, "[AD_CLICK_FLOW] is_click request failed event_id=" + pendingClick.eventId,
                        e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (response) {
                    String respStr = response.body() != null ? response.body().string() : "";
                    // A non-2xx status or a code other than 1 releases the claim, the same as a
                    // network failure.
                    if (!response.isSuccessful() || !isBusinessSuccess(respStr)) {
                        synchronized (AdReporter.class) {
                            reportingClickEvents.remove(pendingClick.eventId);
                            reportedClickEvents.remove(pendingClick.eventId);
                        }
                        Log.e(TAG, "[AD_CLICK_FLOW] is_click rejected event_id=" + pendingClick.eventId
                                + ", response_received=true");
                        return;
                    }

                    // On success the event stays in reportedClickEvents, so later clicks are
                    // skipped.
                    synchronized (AdReporter.class) {
                        reportingClickEvents.remove(pendingClick.eventId);
                    }

                    Log.d(TAG, "[AD_CLICK_FLOW] is_click success event_id=" + pendingClick.eventId
                            + ", response_received=true");
                }
            }
        });
    }

    /** 广告添加和点击上报都使用发起资格检查时登录的账号快照。 */
    public static synchronized boolean canAccountEvent(Context context, String eventId) {
        // A null or empty event ID is never accountable. The method is static synchronized, so it
        // holds the same class lock as the synchronized(AdReporter.class) blocks.
        if (context == null || eventId == null || eventId.isEmpty()) return false;
        return AdRequestPolicy.canAccount(new UserDataManager(context).isLoggedIn(),
                TodayCoinManager.getCurrentAccountKey(context), eventOwners.get(eventId));
    }

    public static synchronized boolean canReportEvent(Context context, String eventId, String type) {
        if (context == null || eventId == null || eventId.isEmpty()) return false;
        // The guest flag is true only for type "2" events created by the guest path, which lets
        // them pass without an owner.
        return AdRequestPolicy.canReport(new UserDataManager(context).isLoggedIn(),
                TodayCoinManager.getCurrentAccountKey(context), eventOwners.get(eventId),
                AdConstants.TYPE_SPLASH.equals(type) && guestSplashEvents.contains(eventId));
    }

    private static synchronized String getEventUserId(UserDataManager userData, String eventId) {
        // Synchronized because it reads guestSplashEvents, which other threads may be changing.
        return guestSplashEvents.contains(eventId) ? AdConstants.DEFAULT_USER_ID : getUserId(userData);
    }

    /**
     * 按 eCPM 和分成比例计算用户分成金额（保留两位小数）。
     */
    public static String calculateReward(Context context, String ecpm) {
        // Guests always earn "0.00", regardless of eCPM.
        if (context == null || !new UserDataManager(context).isLoggedIn()) return "0.00";
        double sharingRatio = new UserDataManager(context).getSharingRatioDouble();
        // eCPM times sharing ratio over 100000; for example 3000 * 50 / 100000 = 1.5.
        double value = parseEcpm(ecpm) * sharingRatio / 100000;
        // Rounded HALF_UP to two places by BigDecimal, then formatted with Locale.US so the
        // decimal separator is always a dot, giving "1.50".
        return String.format(Locale.US, "%.2f", new BigDecimal(value)
                .setScale(2, RoundingMode.HALF_UP).doubleValue());
    }

    public static double calculateTotalScore(String ecpm) {
        double value = parseEcpm(ecpm);
        // eCPM over 100000, rounded HALF_UP; for example 3000 gives 0.03, and a non-numeric eCPM
        // gives 0.0.
        return new BigDecimal(value / 100000).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * 生成广告事件 ID（V4 格式 UUID）。
     */
    public static String createEventId() {
        // A new random UUID, with no owner and no cached token or page type.
        return UUID.randomUUID().toString();
    }

    /**
     * 取出指定 type 在资格检查中缓存的 event_id；无缓存时回退本地生成。
     */
    public static synchronized String createEventId(String type) {
        // Matches every page type for the type. HashMap iteration order is unspecified, so when
        // several queues hold IDs, which one is used first is not fixed.
        String prefix = safe(type) + "|";
        for (java.util.Map.Entry<String, java.util.ArrayDeque<String>> entry : pendingEventIds.entrySet()) {
            if (entry.getKey().startsWith(prefix) && !entry.getValue().isEmpty()) {
                return entry.getValue().removeFirst();
            }
        }
        return createEventId();
    }

    /**
     * 按 type 和 page_type 取出缓存的 event_id；无缓存时回退本地生成。
     */
    public static synchronized String createEventId(String type, String pageType) {
        java.util.ArrayDeque<String> ids = pendingEventIds.get(requestKey(type, pageType));
        // Falls back to a new UUID when the exact "type|pageType" queue is missing or empty.
        if (ids == null || ids.isEmpty()) return createEventId();
        return ids.removeFirst();
    }

    /** 从缓存中移除指定的 event_id。 */
    public static synchronized void consumeCachedEventId(String type, String pageType, String eventId) {
        if (eventId == null || eventId.isEmpty()) return;
        // Removes the first occurrence of that ID from the matching queue, if the queue exists.
        java.util.ArrayDeque<String> ids = pendingEventIds.get(requestKey(type, pageType));
        if (ids != null) ids.remove(eventId);
    }

    /** 缓存资格检查返回的 ad_token，供 add 接口使用；每次覆盖不累积。 */
    public static synchronized void cacheAdToken(String type, String token) {
        // Per-type token; an empty token never overwrites a stored one.
        if (type == null || token == null || token.isEmpty()) return;
        adTokens.put(type, token);
    }

    /** 缓存一次广告请求的 token、event_id 和 page_type。 */
    public static synchronized void cacheAdRequest(String type, String token, String eventId, String pageType) {
        // Without a type nothing is cached, not even the event_id.
        if (type == null || type.isEmpty()) return;
        // A missing page type becomes "0", matching the fallback used by getAdPageType.
        if (pageType == null || pageType.isEmpty()) pageType = "0";
        // With an event_id, the ID is queued and its token and page type are stored per event;
        // without one, only the per-type slots are overwritten.
        if (eventId != null && !eventId.isEmpty()) {
            pendingEventIds.computeIfAbsent(requestKey(type, pageType),
                    key -> new java.util.ArrayDeque<>()).addLast(eventId);
            if (token != null && !token.isEmpty()) adTokensByEventId.put(eventId, token);
            adPageTypesByEventId.put(eventId, pageType);
        } else {
            if (token != null && !token.isEmpty()) adTokens.put(type, token);
            adPageTypes.put(type, pageType);
        }
    }

    /** 缓存资格检查返回的 page_type，供 add 接口使用。 */
    public static synchronized void cacheAdPageType(String type, String pageType) {
        // An empty page type never overwrites a stored one.
        if (type == null || pageType == null || pageType.isEmpty()) return;
        adPageTypes.put(type, pageType);
    }

    /**
     * 优先取 event_id 对应的 ad_token；否则取出并清除按 type 缓存的 ad_token。
     */
    private static synchronized String getAdToken(String type, String eventId) {
        // A per-event token is left in place, and markAdEventUploaded removes it; a per-type token
        // is removed as soon as it is read.
        String token = adTokensByEventId.get(eventId);
        if (token != null && !token.isEmpty()) return token;
        token = adTokens.remove(type);
        return token != null ? token : "";
    }

    private static synchronized String getAdPageType(String type, String eventId) {
        String pageType = adPageTypesByEventId.get(eventId);
        if (pageType != null && !pageType.isEmpty()) return pageType;
        // The per-type value is consumed here, so a second event of the same type without its own
        // entry gets "0".
        pageType = adPageTypes.remove(type);
        return pageType != null ? pageType : "0";
    }

    static synchronized String tracePageType(String eventId) {
        // Read-only lookup for tracing: nothing is consumed, and a missing entry gives "0".
        String pageType = adPageTypesByEventId.get(eventId);
        return pageType != null ? pageType : "0";
    }

    private static String requestKey(String type, String pageType) {
        // For example type "1" and page type "3" give "1|3"; a null part becomes "".
        return safe(type) + "|" + safe(pageType);
    }

    private static boolean isBusinessSuccess(String body) {
        // Non-JSON, non-object or code-less bodies all count as failure.
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            return json.has("code") && json.get("code").getAsInt() == 1;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Called only after add is accepted; it also clears the event's cached token and page type.
     */
    private static void markAdEventUploaded(String eventId) {
        PendingClick pendingClick;
        synchronized (AdReporter.class) {
            uploadingEvents.remove(eventId);
            uploadedEvents.add(eventId);
            adTokensByEventId.remove(eventId);
            adPageTypesByEventId.remove(eventId);
            pendingClick = pendingClicks.get(eventId);
            // Stops when no click is waiting or the click is already claimed; otherwise the click
            // is claimed and sent below, outside the lock.
            if (pendingClick == null || !reportedClickEvents.add(eventId)) return;
            pendingClicks.remove(eventId);
        }
        sendAdClick(pendingClick);
    }

    /** 未取到用户 ID 时使用默认占位 ID。 */
    private static String getUserId(UserDataManager dm) {
        String userId = dm.getUserId();
        // A null or empty stored ID becomes the fixed fallback ID.
        return userId == null || userId.isEmpty() ? AdConstants.DEFAULT_USER_ID : userId;
    }

    private static double parseEcpm(String ecpm) {
        // A null, empty or non-numeric eCPM counts as 0, so the reward becomes "0.00".
        if (ecpm == null || ecpm.isEmpty()) return 0;
        try {
            return Double.parseDouble(ecpm);
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static String safe(String value) {
        // Maps null to "" for form fields and log text.
        return value == null ? "" : value;
    }

    /**
     * A click waiting to be sent as is_click.
     */
    private static final class PendingClick {
        final Context context;
        final String eventId;
        final String type;
        final String placementId;
        final String networkName;
        final String memo;

        PendingClick(Context context, String eventId, String type, String placementId, String networkName,
                     String memo) {
            this.context = context;
            this.eventId = eventId;
            this.type = type;
            this.placementId = placementId;
            this.networkName = networkName;
            this.memo = memo;
        }
    }

    /**
     * 获取本机第一个非回环 IPv4 地址，使用标准 Java API
     */
    private static String getLocalIpAddress() {
        // Returns the first non-loopback IPv4 address in interface enumeration order, or "" when
        // there is none or the lookup throws.
        try {
            java.util.Enumeration<java.net.NetworkInterface> en = java.net.NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                java.net.NetworkInterface ni = en.nextElement();
                java.util.Enumeration<java.net.InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    java.net.InetAddress addr = addrs.nextElement();
                    if (!addr.isLoopbackAddress() && addr instanceof java.net.Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * 获取当前 Wi-Fi 连接的 SSID（去除前后双引号）。
     * 无法获取时返回空字符串。
     */
    private static String getWifiName(Context context) {
        // Any exception, for example a missing permission, yields "".
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) return "";
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) return "";
            String ssid = wifiInfo.getSSID();
            if (ssid == null) return "";
            // Android quotes SSIDs it can decode, so the quotes are stripped; an unquoted value is
            // returned as it is.
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            return ssid;
        } catch (Exception ignored) {
            return "";
        }
    }
}
