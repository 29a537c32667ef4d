/*
 * Stores the signed-in user's identity, wallet state and server-sent ad, countdown and withdraw
 * settings in one private SharedPreferences file, and reads them back with fixed defaults. Login
 * responses go through saveUserLoginData or saveAlipayLoginData. Each checks the data object,
 * removes old identity and wallet keys, copies known fields, and passes the same editor to
 * saveWalletFields, so all writes land in a single apply. Later wallet refreshes use saveWallet,
 * which builds the display amount from the snapshot stored before it. Most account getters depend
 * on isLoggedIn, and prepareUnifiedBackend may clear the whole file whenever the stored service
 * origin differs.
 */
package com.raldetra.print;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldetra.print.data.CoinAccount;
import com.raldetra.print.data.LoginProvider;
import com.raldetra.print.data.WalletSnapshot;
import com.raldetra.print.util.InstallInvitationExperiment;

/**
 * 用户数据管理类
 * 管理登录后的用户信息，提供持久化存储和数据访问更新功能
 */
public class UserDataManager {

    /**
     * Every key below lives in this one file, so any editor.clear() wipes identity, wallet and
     * configuration together.
     */
    private static final String PREFS_NAME = "user_info";

    // 用户相关键名
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_LOGIN_METHOD = "login_method";
    private static final String KEY_ALIPAY_ACCOUNT = "alipay_account";
    private static final String KEY_ACCOUNT_API_ORIGIN = "account_api_origin";
    private static final String KEY_ACCOUNT_PACKAGE = "account_package";
    private static final String KEY_TODAY_MONEY = "today_money";
    private static final String KEY_LAST_DAY_MONEY = "last_day_money";
    private static final String KEY_MONEY = "money";
    private static final String KEY_CHANNEL = "channel";

    // 微信/支付宝登录相关键名
    private static final String KEY_OPEN_ID    = "open_id";
    private static final String KEY_NICKNAME   = "nickname";
    private static final String KEY_HEAD_IMG_URL = "head_img_url";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";

    // 配置相关键名
    private static final String KEY_IS_VPN_CHECK    = "is_vpn_check";
    private static final String KEY_IS_CHECK        = "is_check";
    private static final String KEY_SHARING_RATIO   = "sharing_ratio";
    /**
     * The wallet snapshot JSON, the held balance and the receive time are removed as a group
     * whenever a login rewrites the wallet.
     */
    private static final String KEY_WALLET          = "wallet_snapshot";
    private static final String KEY_HELD_BALANCE    = "wallet_held_balance";
    private static final String KEY_WALLET_TIME     = "wallet_received_time";
    private static final String KEY_MAX_AD          = "max_ad";
    private static final String KEY_JL_MAX          = "jl_max";
    private static final String KEY_CP_MAX          = "cp_max";
    private static final String KEY_HF_MAX          = "hf_max";
    private static final String KEY_YS_MAX          = "ys_max";
    private static final String KEY_COUNTDOWN_TIME  = "countdown_time";
    private static final String KEY_COUNTDOWN_HF_TIME = "countdown_hf_time";

    // 提现配置相关键名
    private static final String KEY_WITHDRAW_MONEY  = "withdraw_money";
    private static final String KEY_WITHDRAW_NUM    = "withdraw_num";

    private SharedPreferences sharedPreferences;
    /**
     * Stays null when the package-private constructor is used, so the login methods then skip the
     * invitation binding.
     */
    private Context appContext;
    private Gson gson;

    public UserDataManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.gson = new Gson();
    }

    /**
     * Takes a prepared SharedPreferences instance instead of a Context. appContext stays null, so
     * InstallInvitationExperiment.tryBind is never reached from an instance built this way.
     */
    UserDataManager(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
        this.gson = new Gson();
    }

    /** 切换到统一的服务配置；首次写入配置时保留已登录的支付宝账户。 */
    public void prepareUnifiedBackend() {
        // The stored origin doubles as a version marker. Once it equals this value the method
        // returns without touching anything.
        String targetOrigin = "https://api.example";
        String storedOrigin = sharedPreferences.getString(KEY_ACCOUNT_API_ORIGIN, "");
        if (targetOrigin.equals(storedOrigin)) {
            return;
        }
        // This is read before the clear, because afterwards the login keys it depends on would be
        // gone.
        boolean preserveAlipaySession = isAlipayLogin();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Clears unless this is the first origin write and an "alipay" session is active. Empty
        // origin with an alipay login keeps all data. A different stored origin, or any non-alipay
        // state, wipes the file.
        if (!storedOrigin.isEmpty() || !preserveAlipaySession) {
            // 服务配置变化时清空旧的登录数据
            editor.clear();
        }
        editor.putString(KEY_ACCOUNT_API_ORIGIN, targetOrigin);
        // commit is used rather than apply, so the caller learns synchronously that the origin was
        // persisted. On failure it throws instead of continuing with a half-written state.
        if (!editor.commit()) {
            throw new IllegalStateException("无法保存登录服务配置，请重启应用");
        }
    }

    // ==================== 用户数据保存方法 ====================

    /**
     * 保存用户登录数据
     * @param jsonObject 登录响应，用户字段位于 data 对象中
     */
    public void saveUserLoginData(JsonObject jsonObject) {
        try {
            // The thrown IllegalArgumentException is caught by this method's own catch and only
            // logged. An invalid response leaves stored data untouched, because no editor exists
            // yet.
            JsonObject data = jsonObject.getAsJsonObject("data");
            if (data == null || !data.has("id") || data.get("id").isJsonNull()
                    || data.get("id").getAsString().trim().isEmpty()) {
                throw new IllegalArgumentException("登录响应缺少用户ID");
            }
            data = withoutNulls(data);

            // 微信登录成功后必须清空旧的凭据与余额，禁止残留
            SharedPreferences.Editor editor = sharedPreferences.edit().clear();
            editor.putBoolean(KEY_IS_LOGGED_IN, true);
            editor.putString(KEY_ACCOUNT_API_ORIGIN, "https://api.example");
            editor.putString(KEY_LOGIN_METHOD, "wechat");
            editor.remove(KEY_ALIPAY_ACCOUNT);

            if (data.has("id")) {
                editor.putString(KEY_USER_ID, data.get("id").getAsString());
            }
            if (data.has("user_name")) {
                editor.putString(KEY_USER_NAME, data.get("user_name").getAsString());
            }
            if (data.has("token")) {
                editor.putString(KEY_TOKEN, data.get("token").getAsString());
            }
            if (data.has("today_money")) {
                editor.putString(KEY_TODAY_MONEY, data.get("today_money").getAsString());
            }
            if (data.has("last_day_money")) {
                editor.putString(KEY_LAST_DAY_MONEY, data.get("last_day_money").getAsString());
            }
            if (data.has("money")) {
                editor.putString(KEY_MONEY, data.get("money").getAsString());
            }
            if (data.has("channel")) {
                editor.putString(KEY_CHANNEL, data.get("channel").getAsString());
            }
            if (data.has("alipay_account")) {
                editor.putString(KEY_ALIPAY_ACCOUNT, data.get("alipay_account").getAsString());
            }
            if (data.has("sharing_ratio")) {
                editor.putString(KEY_SHARING_RATIO, data.get("sharing_ratio").getAsString());
            }
            if (data.has("max_ad")) {
                // getAsInt and getAsLong throw on non-numeric values. The catch then skips
                // apply(), so the whole batch, including the clear, is discarded.
                editor.putInt(KEY_MAX_AD, data.get("max_ad").getAsInt());
            }
            if (data.has("jl_max")) {
                editor.putInt(KEY_JL_MAX, data.get("jl_max").getAsInt());
            }
            if (data.has("cp_max")) {
                editor.putInt(KEY_CP_MAX, data.get("cp_max").getAsInt());
            }
            if (data.has("hf_max")) {
                editor.putInt(KEY_HF_MAX, data.get("hf_max").getAsInt());
            }
            if (data.has("ys_max")) {
                editor.putInt(KEY_YS_MAX, data.get("ys_max").getAsInt());
            }
            if (data.has("countdown_time")) {
                editor.putLong(KEY_COUNTDOWN_TIME, data.get("countdown_time").getAsLong());
            }
            if (data.has("countdown_hf_time")) {
                editor.putLong(KEY_COUNTDOWN_HF_TIME, data.get("countdown_hf_time").getAsLong());
            }
            // false means this is a login: wallet and invite keys are reset first, and no display
            // amount is carried over from the previous account.
            saveWalletFields(editor, data, false);
            // apply updates the in-memory preferences immediately, so tryBind below already sees
            // the new session even before the disk write finishes.
            editor.apply();
            // 登录成功后尝试绑定安装邀请
            if (appContext != null) {
                InstallInvitationExperiment.tryBind(appContext);
            }
        } catch (Exception e) {
            Log.e("UserDataManager", "保存用户登录数据失败: " + e.getMessage(), e);
        }
    }

    /**
     * A copy of a login's data without the fields the server sent as null, so they are stored as
     * absent.
     */
    private static JsonObject withoutNulls(JsonObject data) {
        JsonObject copy = data.deepCopy();
        copy.entrySet().removeIf(field -> field.getValue().isJsonNull());
        return copy;
    }

    /**
     * Unlike the other login path, validation failures here throw to the caller. Only storage
     * errors inside the try are caught and logged. The response must carry a non-blank data.id and
     * a package_name equal to this app's package.
     */
    public void saveAlipayLoginData(JsonObject response, String alipayAccount, String nickname) {
        if (response == null || !response.has("data") || !response.get("data").isJsonObject()
                || !response.getAsJsonObject("data").has("id")
                || response.getAsJsonObject("data").get("id").isJsonNull()
                || response.getAsJsonObject("data").get("id").getAsString().trim().isEmpty()) {
            throw new IllegalArgumentException("登录响应缺少用户ID");
        }
        JsonObject identityData = response.getAsJsonObject("data");
        if (!identityData.has("package_name") || identityData.get("package_name").isJsonNull()
                || !"com.raldetra.print".equals(identityData.get("package_name").getAsString())) {
            throw new IllegalArgumentException("登录账号与当前应用不匹配");
        }
        try {
            // No clear(): configuration such as ad limits, countdowns and withdraw settings from
            // an earlier session is kept, and only the identity and wallet keys listed below are
            // removed.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_IS_LOGGED_IN, true);
            editor.putString(KEY_ACCOUNT_API_ORIGIN, "https://api.example");
            editor.putString(KEY_LOGIN_METHOD, "alipay");
            editor.remove(KEY_OPEN_ID);
            editor.remove(KEY_HEAD_IMG_URL);
            editor.remove(KEY_NICKNAME);
            editor.remove(KEY_USER_NAME);
            editor.remove(KEY_USER_ID);
            editor.remove(KEY_TOKEN);
            editor.remove(KEY_TODAY_MONEY);
            editor.remove(KEY_LAST_DAY_MONEY);
            editor.remove(KEY_MONEY);
            editor.remove(KEY_WALLET);
            editor.remove(KEY_HELD_BALANCE);
            editor.remove(KEY_WALLET_TIME);
            editor.remove(KEY_ACCOUNT_PACKAGE);
            // The nickname argument is written first, so a user_name in the response later
            // overrides KEY_USER_NAME. KEY_NICKNAME keeps the argument.
            if (nickname != null && !nickname.isEmpty()) {
                editor.putString(KEY_USER_NAME, nickname);
                editor.putString(KEY_NICKNAME, nickname);
            }
            // Likewise, an alipay_account in the response replaces the account passed in here.
            if (alipayAccount != null && !alipayAccount.isEmpty()) {
                editor.putString(KEY_ALIPAY_ACCOUNT, alipayAccount);
            }
            JsonObject data = response != null && response.has("data") && response.get("data").isJsonObject()
                    ? response.getAsJsonObject("data")
                    : null;
            if (data != null) {
                data = withoutNulls(data);
                if (data.has("id")) editor.putString(KEY_USER_ID, data.get("id").getAsString());
                if (data.has("user_name")) editor.putString(KEY_USER_NAME, data.get("user_name").getAsString());
                if (data.has("token")) editor.putString(KEY_TOKEN, data.get("token").getAsString());
                if (data.has("today_money")) editor.putString(KEY_TODAY_MONEY, data.get("today_money").getAsString());
                if (data.has("last_day_money")) editor.putString(KEY_LAST_DAY_MONEY, data.get("last_day_money").getAsString());
                if (data.has("money")) editor.putString(KEY_MONEY, data.get("money").getAsString());
                if (data.has("channel")) editor.putString(KEY_CHANNEL, data.get("channel").getAsString());
                if (data.has("alipay_account")) editor.putString(KEY_ALIPAY_ACCOUNT, data.get("alipay_account").getAsString());
                if (data.has("sharing_ratio")) editor.putString(KEY_SHARING_RATIO, data.get("sharing_ratio").getAsString());
                if (data.has("max_ad")) editor.putInt(KEY_MAX_AD, data.get("max_ad").getAsInt());
                if (data.has("jl_max")) editor.putInt(KEY_JL_MAX, data.get("jl_max").getAsInt());
                if (data.has("cp_max")) editor.putInt(KEY_CP_MAX, data.get("cp_max").getAsInt());
                if (data.has("hf_max")) editor.putInt(KEY_HF_MAX, data.get("hf_max").getAsInt());
                if (data.has("ys_max")) editor.putInt(KEY_YS_MAX, data.get("ys_max").getAsInt());
                if (data.has("countdown_time")) editor.putLong(KEY_COUNTDOWN_TIME, data.get("countdown_time").getAsLong());
                if (data.has("countdown_hf_time")) editor.putLong(KEY_COUNTDOWN_HF_TIME, data.get("countdown_hf_time").getAsLong());
            }
            // Repeats the login-mode wallet reset. It also stores package_name into
            // KEY_ACCOUNT_PACKAGE, which getWithdrawableMoney later compares with this app's
            // package.
            if (data != null) saveWalletFields(editor, data, false);
            editor.apply();
            if (appContext != null) InstallInvitationExperiment.tryBind(appContext);
        } catch (Exception e) {
            Log.e("UserDataManager", "保存支付宝登录数据失败: " + e.getMessage(), e);
        }
    }

    /**
     * 保存微信用户信息
     */
    public void saveWeChatProfile(String openId, String nickname, String headImgUrl) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_LOGIN_METHOD, "wechat");
        // Storing an open ID removes any saved alipay account in the same batch, so the two
        // identities are not left side by side.
        if (openId != null)      { editor.putString(KEY_OPEN_ID, openId); editor.remove(KEY_ALIPAY_ACCOUNT); }
        if (nickname != null) {
            editor.putString(KEY_NICKNAME, nickname);
            // Reads the committed preferences, not this pending editor. The nickname becomes the
            // user name only when none is stored yet.
            if (sharedPreferences.getString(KEY_USER_NAME, "").isEmpty()) editor.putString(KEY_USER_NAME, nickname);
        }
        if (headImgUrl != null)  editor.putString(KEY_HEAD_IMG_URL, headImgUrl);
        editor.apply();
    }

    /** 保存配置信息 */
    public void saveCheckConfig(int vpnCheck, int check, String sharingRatio) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_IS_VPN_CHECK, vpnCheck);
        editor.putInt(KEY_IS_CHECK, check);
        if (sharingRatio != null) {
            editor.putString(KEY_SHARING_RATIO, sharingRatio);
        }
        editor.apply();
    }

    /**
     * Passes 0 for the last two limits, and the 4-argument overload skips non-positive values, so
     * hf and ys limits stay as they are.
     */
    public void saveAdMaxConfig(int jlMax, int cpMax) {
        saveAdMaxConfig(jlMax, cpMax, 0, 0);
    }

    /**
     * Only positive limits are written. For example (15, 0, 3, -1) updates jl to 15 and hf to 3
     * and leaves cp and ys as stored.
     */
    public void saveAdMaxConfig(int jlMax, int cpMax, int hfMax, int ysMax) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (jlMax > 0) {
            editor.putInt(KEY_JL_MAX, jlMax);
        }
        if (cpMax > 0) {
            editor.putInt(KEY_CP_MAX, cpMax);
        }
        if (hfMax > 0) {
            editor.putInt(KEY_HF_MAX, hfMax);
        }
        if (ysMax > 0) {
            editor.putInt(KEY_YS_MAX, ysMax);
        }
        editor.apply();
    }

    /**
     * Values are seconds and are written only when positive, so 0 means leave unchanged.
     */
    public void saveCountdownTime(long countdownTimeSeconds, long countdownHfTimeSeconds) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (countdownTimeSeconds > 0) {
            editor.putLong(KEY_COUNTDOWN_TIME, countdownTimeSeconds);
        }
        if (countdownHfTimeSeconds > 0) {
            editor.putLong(KEY_COUNTDOWN_HF_TIME, countdownHfTimeSeconds);
        }
        Log.d("UserDataManager", "saveCountdownTime countdown_time=" + countdownTimeSeconds
                + ", countdown_hf_time=" + countdownHfTimeSeconds);
        editor.apply();
    }

    /**
     * The hf countdown is passed as 0, which the main overload skips, so only the main countdown
     * can change.
     */
    public void saveCountdownTime(long countdownTimeSeconds) {
        saveCountdownTime(countdownTimeSeconds, 0);
    }

    /** 保存提现配置 */
    public void saveWithdrawConfig(String withdrawMoney, String withdrawNum) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (withdrawMoney != null) {
            editor.putString(KEY_WITHDRAW_MONEY, withdrawMoney);
        }
        if (withdrawNum != null) {
            editor.putString(KEY_WITHDRAW_NUM, withdrawNum);
        }
        editor.apply();
    }

    public String getWithdrawMoney() {
        return sharedPreferences.getString(KEY_WITHDRAW_MONEY, "");
    }

    public String getWithdrawNum() {
        return sharedPreferences.getString(KEY_WITHDRAW_NUM, "");
    }

    /**
     * Unlike the limit savers, the value is stored as given, with no range check.
     */
    public void saveMaxAd(int maxAd) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_MAX_AD, maxAd);
        editor.apply();
    }

    /**
     * Defaults when nothing is stored: max ad 10, jl 20, cp 10, hf 5, ys 5.
     */
    public int getMaxAd() {
        return sharedPreferences.getInt(KEY_MAX_AD, 10);
    }

    public int getJlMax() {
        return sharedPreferences.getInt(KEY_JL_MAX, 20);
    }

    /**
     * Accepts zero, unlike saveAdMaxConfig, so a limit can be set to 0. A negative value leaves
     * that key unchanged.
     */
    public void saveDisplayAdMaxConfig(int hfMax, int ysMax) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (hfMax >= 0) {
            editor.putInt(KEY_HF_MAX, hfMax);
        }
        if (ysMax >= 0) {
            editor.putInt(KEY_YS_MAX, ysMax);
        }
        editor.apply();
    }

    public int getCpMax() {
        return sharedPreferences.getInt(KEY_CP_MAX, 10);
    }

    public int getHfMax() {
        return sharedPreferences.getInt(KEY_HF_MAX, 5);
    }

    public int getYsMax() {
        return sharedPreferences.getInt(KEY_YS_MAX, 5);
    }

    /**
     * Defaults to 30 seconds, giving 30000 ms. A stored 0 or negative value, which a login
     * response can write, is raised to 1 second, giving 1000 ms.
     */
    public long getAdCountdownMillis() {
        long seconds = sharedPreferences.getLong(KEY_COUNTDOWN_TIME, 30);
        if (seconds <= 0) {
            seconds = 1;
        }
        return seconds * 1000L;
    }

    public long getBottomAdCountdownMillis() {
        // 默认 30 秒，最少 1 秒
        long seconds = sharedPreferences.getLong(KEY_COUNTDOWN_HF_TIME, 30);
        if (seconds <= 0) {
            seconds = 1;
        }
        return seconds * 1000L;
    }

    /**
     * Both flags default to 1 until a configuration or login response writes them.
     */
    public int getIsVpnCheck() {
        return sharedPreferences.getInt(KEY_IS_VPN_CHECK, 1);
    }

    public int getIsCheck() {
        return sharedPreferences.getInt(KEY_IS_CHECK, 1);
    }

    /**
     * Falls back to 0.5 for a missing, empty or unparsable value. For example "0.3" gives 0.3 and
     * "abc" gives 0.5.
     */
    public double getSharingRatioDouble() {
        String ratio = sharedPreferences.getString(KEY_SHARING_RATIO, "");
        if (ratio == null || ratio.isEmpty()) {
            return 0.5;
        }
        try {
            return Double.parseDouble(ratio);
        } catch (Exception e) {
            return 0.5;
        }
    }

    // ==================== 用户数据获取方法 ====================

    /** 返回由登录方式、服务地址和用户 ID 组成的隔离域；未登录时保持空值。 */
    public String getAccountKey() {
        // Logged-out callers get an empty key.
        if (!isLoggedIn()) {
            return "";
        }
        String origin = "https://api.example";
        // Built from the stored login method, an "@" and the fixed origin constant. The result is
        // combined with the user ID by CoinAccount.key, so the same ID under the two login methods
        // gives different keys.
        String identity = (isAlipayLogin() ? "alipay" : "wechat") + "@" + origin;
        return CoinAccount.key(identity, getUserId());
    }

    public boolean isLoggedIn() {
        // Both conditions are needed: a stored flag with a blank or whitespace-only user ID still
        // counts as logged out.
        return sharedPreferences.getBoolean(KEY_IS_LOGGED_IN, false) && !getUserId().trim().isEmpty();
    }

    public String getUserId() {
        return sharedPreferences.getString(KEY_USER_ID, "");
    }

    public String getUserName() {
        return sharedPreferences.getString(KEY_USER_NAME, "");
    }

    public String getToken() {
        return sharedPreferences.getString(KEY_TOKEN, "");
    }

    public String getTodayMoney() {
        return sharedPreferences.getString(KEY_TODAY_MONEY, "0");
    }

    public String getLastDayMoney() {
        return sharedPreferences.getString(KEY_LAST_DAY_MONEY, "0");
    }

    public String getMoney() {
        // Normalises empty, blank and "0" to "0.00". Any other text, such as "0.0" or "12.5", is
        // returned unchanged.
        String money = sharedPreferences.getString(KEY_MONEY, "0.00");
        if (money == null || money.trim().isEmpty()) {
            return "0.00";
        }
        if ("0".equals(money.trim())) {
            return "0.00";
        }
        return money;
    }

    public String getInviteCode() {
        // Invite data is kept across logout states but reported only while logged in.
        return isLoggedIn() ? sharedPreferences.getString("invite_code", "") : "";
    }

    public boolean isInviteBound() {
        return isLoggedIn() && sharedPreferences.getBoolean("invite_bound", false);
    }

    /**
     * This path takes invite_bound as a boolean directly, whereas the login and wallet path sets
     * it from invite_id being greater than 0.
     */
    public void saveInvitationData(JsonObject data) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (data.has("invite_code") && !data.get("invite_code").isJsonNull()) {
            editor.putString("invite_code", data.get("invite_code").getAsString());
        }
        if (data.has("invite_bound")) {
            editor.putBoolean("invite_bound", data.get("invite_bound").getAsBoolean());
        }
        editor.apply();
    }

    public String getAccountPackage() {
        return sharedPreferences.getString(KEY_ACCOUNT_PACKAGE, "");
    }

    /**
     * The 2-argument saveWalletFields passes sameAccount true, so the stored account keys stay
     * and a display amount is carried over from the current snapshot.
     */
    public void saveWallet(JsonObject data) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        saveWalletFields(editor, data);
        editor.apply();
    }

    private void saveWalletFields(SharedPreferences.Editor editor, JsonObject data) {
        saveWalletFields(editor, data, true);
    }

    private void saveWalletFields(SharedPreferences.Editor editor, JsonObject data, boolean sameAccount) {
        // On login (sameAccount false), the previous account's wallet, held balance, timestamp
        // and package are removed before any new values are written.
        if (!sameAccount) {
            editor.remove(KEY_WALLET).remove(KEY_HELD_BALANCE).remove(KEY_WALLET_TIME).remove(KEY_ACCOUNT_PACKAGE);
        }
        // 登录时重置邀请字段，不继承旧账户的值
        if (!sameAccount) {
            editor.putString("invite_code", "").putBoolean("invite_bound", false);
        }
        // These writes come after the reset, so a response value replaces the empty default. An
        // invite_id of 7 marks the invite as bound, and 0 marks it unbound.
        if (data.has("invite_code") && !data.get("invite_code").isJsonNull()) {
            editor.putString("invite_code", data.get("invite_code").getAsString());
        }
        if (data.has("invite_id") && !data.get("invite_id").isJsonNull()) {
            editor.putBoolean("invite_bound", data.get("invite_id").getAsLong() > 0);
        }

        // 数组值按 JSON 文本保存，其余按字符串保存
        for (String key : new String[]{KEY_WITHDRAW_MONEY, KEY_WITHDRAW_NUM}) {
            if (data.has(key) && !data.get(key).isJsonNull()) {
                editor.putString(key, data.get(key).isJsonArray()
                        ? data.get(key).toString()
                        : data.get(key).getAsString());
            }
        }

        if (data.has("is_vpn") && !data.get("is_vpn").isJsonNull()) {
            editor.putInt(KEY_IS_VPN_CHECK, data.get("is_vpn").getAsInt());
        }
        if (data.has("is_check") && !data.get("is_check").isJsonNull()) {
            editor.putInt(KEY_IS_CHECK, data.get("is_check").getAsInt());
        }

        if (data.has("package_name") && !data.get("package_name").isJsonNull()) {
            editor.putString(KEY_ACCOUNT_PACKAGE, data.get("package_name").getAsString());
        }

        // The snapshot and money keys change only when the response carries a non-null money
        // field. Otherwise the previous wallet stays.
        if (data.has("money") && !data.get("money").isJsonNull()) {
            WalletSnapshot snapshot = new WalletSnapshot(data);
            JsonObject displayedWallet = data.deepCopy();
            if (sameAccount) {
                // getWalletSnapshot reads the committed preferences, so it returns the wallet from
                // before this pending edit. That previous state is what displayMoneyAfter compares
                // against.
                displayedWallet.addProperty("local_display_money", snapshot.displayMoneyAfter(getWalletSnapshot()));
            }
            editor.remove(KEY_HELD_BALANCE);
            // KEY_MONEY receives the snapshot's settled amount rather than the raw field, so
            // getMoney and the stored JSON come from the same snapshot.
            editor.putString(KEY_MONEY, snapshot.settledMoney);
            editor.putString(KEY_WALLET, displayedWallet.toString());
            editor.putLong(KEY_WALLET_TIME, System.currentTimeMillis());
        }
    }

    public WalletSnapshot getWalletSnapshot() {
        try {
            // With no stored wallet JSON, a minimal object is built from getMoney. For example, a
            // stored money of "12.5" gives {"money":"12.5"}.
            JsonObject object = JsonParser.parseString(sharedPreferences.getString(
                    KEY_WALLET, "{\"money\":\"" + getMoney() + "\"}")).getAsJsonObject();
            WalletSnapshot snapshot = new WalletSnapshot(object);
            // The held balance is used only for a pending snapshot that has no display amount of
            // its own. It is then injected as local_display_money and the snapshot is rebuilt.
            if (snapshot.pending && !object.has("display_money")
                    && !object.has("local_display_money") && sharedPreferences.contains(KEY_HELD_BALANCE)) {
                object.addProperty("local_display_money",
                        sharedPreferences.getString(KEY_HELD_BALANCE, snapshot.displayMoney));
                return new WalletSnapshot(object);
            }
            return snapshot;
        } catch (Exception e) {
            return new WalletSnapshot(new JsonObject());
        }
    }

    /**
     * Returns "0.00" when logged out, and also for an alipay session whose stored account package
     * differs from this app's package. Otherwise it returns the snapshot's withdrawable amount.
     */
    public String getWithdrawableMoney() {
        if (!isLoggedIn()) {
            return "0.00";
        }
        // 支付宝登录时，只有账户包名与本应用一致才返回可提现金额
        if (isAlipayLogin() && !"com.raldetra.print".equals(getAccountPackage())) {
            return "0.00";
        }
        return getWalletSnapshot().withdrawableMoney;
    }

    /** 已登录时返回钱包的展示余额。 */
    public String getDisplayBalance() {
        return isLoggedIn() ? getWalletSnapshot().displayMoney : "0.00";
    }

    /**
     * Listeners see changes to any key in this file, not only the wallet keys. SharedPreferences
     * keeps listeners weakly, so the caller must hold its own reference.
     */
    public void registerWalletListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterWalletListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Writes KEY_MONEY only. When wallet JSON is stored, getWalletSnapshot keeps using that JSON,
     * so this value shows up there only while no snapshot exists.
     */
    public void saveMoney(String money) {
        sharedPreferences.edit().putString(KEY_MONEY, money).apply();
    }

    public String getChannel() {
        return sharedPreferences.getString(KEY_CHANNEL, "");
    }

    public String getAlipayAccount() {
        return sharedPreferences.getString(KEY_ALIPAY_ACCOUNT, "");
    }

    public boolean isAlipayLogin() {
        // The decision is delegated to LoginProvider.isAlipay using the login state, the stored
        // method, the open ID and the alipay account.
        return LoginProvider.isAlipay(isLoggedIn(), sharedPreferences.getString(KEY_LOGIN_METHOD, ""),
                getOpenId(), getAlipayAccount());
    }

    /** 记录所选的登录渠道。 */
    public void selectLoginMethod(boolean alipay) {
        // Only the method key changes. Identity and wallet data are untouched, so selecting while
        // logged in does not switch sessions.
        sharedPreferences.edit().putString(KEY_LOGIN_METHOD, alipay ? "alipay" : "wechat").apply();
    }

    /** 已登录按会话判断，未登录按保存的登录渠道判断。 */
    public boolean isAlipayApiSelected() {
        // Logged in: follows the active session. Logged out: follows the method stored by
        // selectLoginMethod or a login, and the fallback default is computed from isAlipayLogin.
        if (isLoggedIn()) {
            return isAlipayLogin();
        }
        String selectedMethod = sharedPreferences.getString(
                KEY_LOGIN_METHOD, isAlipayLogin() ? "alipay" : "wechat");
        return "alipay".equals(selectedMethod);
    }

    public String getOpenId() {
        return sharedPreferences.getString(KEY_OPEN_ID, "");
    }

    public String getNickname() {
        return sharedPreferences.getString(KEY_NICKNAME, "");
    }

    public String getHeadImgUrl() {
        return sharedPreferences.getString(KEY_HEAD_IMG_URL, "");
    }

    /** 获取展示名称（优先昵称，其次用户名，其次默认值） */
    public String getDisplayName() {
        String nick = getNickname();
        if (!nick.isEmpty()) return nick;
        String name = getUserName();
        if (!name.isEmpty()) return name;
        // Only when both nickname and user name are empty does the label depend on the login
        // method.
        return isAlipayLogin() ? "支付宝用户" : "微信用户";
    }

    /**
     * 获取完整的用户信息对象
     */
    public UserInfo getUserInfo() {
        // Callers receive null rather than an empty object while logged out, so they must check
        // for it.
        if (!isLoggedIn()) {
            return null;
        }

        UserInfo userInfo = new UserInfo();
        userInfo.id = getUserId();
        userInfo.userName = getUserName();
        userInfo.token = getToken();
        userInfo.todayMoney = getTodayMoney();
        userInfo.lastDayMoney = getLastDayMoney();
        userInfo.money = getMoney();
        userInfo.channel = getChannel();
        userInfo.openId = getOpenId();
        userInfo.nickname = getNickname();
        userInfo.headImgUrl = getHeadImgUrl();
        return userInfo;
    }

    /**
     * 清除所有用户数据（登出）
     */
    public void clearUserData() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removes every key, including the service origin. The next prepareUnifiedBackend
        // therefore sees an empty origin and, without an alipay session, clears again before
        // writing it.
        editor.clear();
        editor.apply();
        Log.d("UserDataManager", "用户数据已清除");
    }

    /**
     * 更新部分用户信息
     */
    public void updateToken(String newToken) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_TOKEN, newToken);
        editor.apply();
    }

    /**
     * Each null argument leaves its stored value as it is. totalMoney goes to KEY_MONEY as given,
     * without the snapshot's settlement.
     */
    public void updateMoneyInfo(String todayMoney, String lastDayMoney, String totalMoney) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (todayMoney != null) {
            editor.putString(KEY_TODAY_MONEY, todayMoney);
        }
        if (lastDayMoney != null) {
            editor.putString(KEY_LAST_DAY_MONEY, lastDayMoney);
        }
        if (totalMoney != null) {
            editor.putString(KEY_MONEY, totalMoney);
        }
        editor.apply();
    }

    /**
     * 用户信息 JavaBean 类
     */
    public static class UserInfo {
        public String id;
        public String userName;
        public String token;
        public String todayMoney;
        public String lastDayMoney;
        public String money;
        public String channel;
        public String openId;
        public String nickname;
        public String headImgUrl;

        @Override
        public String toString() {
            return "UserInfo{" +
                    "id='" + id + '\'' +
                    ", userName='" + userName + '\'' +
                    ", token='" + token + '\'' +
                    ", todayMoney='" + todayMoney + '\'' +
                    ", lastDayMoney='" + lastDayMoney + '\'' +
                    ", money='" + money + '\'' +
                    ", channel='" + channel + '\'' +
                    ", openId='" + openId + '\'' +
                    ", nickname='" + nickname + '\'' +
                    ", headImgUrl='" + headImgUrl + '\'' +
                    '}';
        }
    }
}
