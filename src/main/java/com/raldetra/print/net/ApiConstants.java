/*
 * Holds the backend endpoint URLs and the rules that classify a request URL: whether it belongs to
 * the app API, whether it must be encrypted, and which base it goes to. routeUrl strips the base
 * from an app API URL and passes the bare path to ProviderApiRouting. That class picks a base from
 * the path and from currentBaseUrl, then applies the v2_ rewrite. Classification compares URLs
 * after normalizeUrl has dropped the query, the fragment and any trailing slashes.
 */
package com.raldetra.print.net;

import com.raldetra.print.SmokeApplication;
import com.raldetra.print.UserDataManager;

public final class ApiConstants {
    public static final boolean ENABLE_API_AES = true;

    public static final String BASE_API_URL = "https://video.app-api.example";
    public static final String ALIPAY_API_URL = "https://video.app-api.example";

    public static final String COLLECT_LOGIN_APPLY_WITHDRAW = BASE_API_URL + "/api/collect_login/applywithdraw";
    public static final String DAILY_BAG = BASE_API_URL + "/api/perk/daily_bag";
    public static final String CHECK_NUM = BASE_API_URL + "/api/collect_login/check_num";
    public static final String TODAY_RECORDS = BASE_API_URL + "/api/collect_login/today_records";
    public static final String CHECK_FAIL_COUNT = BASE_API_URL + "/api/check/fail_count";
    public static final String CHECK_INDEX = BASE_API_URL + "/api/check/index";

    public static final String ALIPAY_LOGIN_REGISTER = ALIPAY_API_URL + "/api/collect_login/register";
    public static final String TODAY_MONEY = ALIPAY_API_URL + "/api/collect_login/todayMoney";
    public static final String SHOW_COLLECT_CODE = ALIPAY_API_URL + "/api/collect_login/show_collect_code";
    public static final String INVITATION_SUMMARY = BASE_API_URL + "/api/invitation/summary";
    public static final String INVITATION_PEOPLE = BASE_API_URL + "/api/invitation/people";
    public static final String INVITATION_BIND = BASE_API_URL + "/api/invitation/bind";
    public static final String MONEY_LOG = BASE_API_URL + "/api/collect_login/money_log";
    public static final String DELETE_ACCOUNT = BASE_API_URL + "/api/collect_login/del";
    public static final String PERK_CONFIG = BASE_API_URL + "/api/perk/config";
    public static final String ERROR_LOG = BASE_API_URL + "/api/collect_login/error_log";

    public static final String WECHAT_LOGIN = BASE_API_URL + "/api/wechat_login/index";
    public static final String WECHAT_LOGIN_OAUTH = BASE_API_URL + "/api/wechat_login/oauth";
    public static final String PAYMENT_WECHAT_APPLY = BASE_API_URL + "/api/payment/wechat_apply";
    public static final String APK_LIST_VIDEO = BASE_API_URL + "/api/apk/list_video";
    public static final String INVITE_POSTER_BACKGROUNDS = BASE_API_URL + "/api/apk/invite_backgrounds";
    public static final String INVITE_POSTER_QRCODE = BASE_API_URL + "/api/apk/invite_qrcode";
    public static final String WELFARE_QR_POSTER = BASE_API_URL + "/api/apk/video_icon_poster";
    /**
     * AD_CHECK_FAIL_COUNT sits under "ad", which is not a rewritten segment. The ad_data endpoints
     * below do get rewritten to v2_ad_data by routeUrl.
     */
    public static final String AD_CHECK_FAIL_COUNT = BASE_API_URL + "/api/ad/checkFailCount";
    public static final String AD_CLICK = BASE_API_URL + "/api/ad_data/is_click";
    public static final String UPLOAD_AD_INFO = BASE_API_URL + "/api/ad_data/add";
    /**
     * The path already carries "v2_ad_trace", which ActivityApiRouting does not list, so routing
     * leaves it as written.
     */
    public static final String AD_TRACE_UPLOAD = BASE_API_URL + "/api/v2_ad_trace/upload";
    /**
     * These two endpoints are the handshake calls that ApiCryptoSessionManager makes.
     * isPlaintextEndpoint exempts them from encryption.
     */
    public static final String RSA_GET = BASE_API_URL + "/api/rsa/get";
    public static final String RSA_EXCHANGE = BASE_API_URL + "/api/rsa/exchange";
    /**
     * A separate tracking host. routeUrl returns its kuai_shou_ad URLs unchanged, and
     * isPlaintextEndpoint keeps them unencrypted.
     */
    public static final String KUAISHOU_AD_BASE_URL = "https://ads.track-api.example";
    public static final String KUAISHOU_AD_TRACK = KUAISHOU_AD_BASE_URL + "/api/kuai_shou_ad/track";

    private ApiConstants() {}

    /**
     * Returns true for anything under "/api/" of either app base, but on the tracking host only
     * for paths under "/api/kuai_shou_ad/". A null URL yields false, because normalizeUrl turns it
     * into "".
     */
    public static boolean isAppApi(String requestUrl) {
        String path = normalizeUrl(requestUrl);
        return path.startsWith(BASE_API_URL + "/api/")
                || path.startsWith(ALIPAY_API_URL + "/api/")
                || path.startsWith(KUAISHOU_AD_BASE_URL + "/api/kuai_shou_ad/");
    }

    public static String routeUrl(String original) {
        // Tracking-host URLs leave here untouched, before any path is split off.
        if (original != null && original.startsWith(KUAISHOU_AD_BASE_URL + "/api/kuai_shou_ad/")) {
            return original;
        }
        // Non-app URLs come back exactly as given, and null stays null.
        if (!isAppApi(original)) return original;
        // Removes the base but keeps the query. Example: BASE_API_URL + "/api/perk/config?x=1"
        // becomes "/api/perk/config?x=1".
        String path = original.startsWith(BASE_API_URL)
                ? original.substring(BASE_API_URL.length())
                : original.startsWith(KUAISHOU_AD_BASE_URL)
                ? original.substring(KUAISHOU_AD_BASE_URL.length())
                : original.substring(BASE_API_URL.length());
        // A kuai_shou_ad path reached through an app base is re-based onto the tracking host.
        if (path.startsWith("/api/kuai_shou_ad/")) {
            return KUAISHOU_AD_BASE_URL + path;
        }
        // "/api/wechat_login/index" goes to BASE_API_URL and then becomes
        // ".../api/v2_wechat_login/index". "/api/collect_login/register" goes to ALIPAY_API_URL.
        // Any other path follows currentBaseUrl().
        return ProviderApiRouting.route(path, currentBaseUrl(), BASE_API_URL, ALIPAY_API_URL);
    }

    /**
     * Asks a new UserDataManager on every call whether ALIPAY_API_URL is selected. While
     * SmokeApplication.context is null, the result is BASE_API_URL.
     */
    public static String currentBaseUrl() {
        if (SmokeApplication.context != null && new UserDataManager(SmokeApplication.context).isAlipayApiSelected()) {
            return ALIPAY_API_URL;
        }
        return BASE_API_URL;
    }

    /**
     * Picks the base whose "/api/" prefix the URL starts with, falling back to BASE_API_URL. A
     * null URL throws NullPointerException here.
     */
    public static String baseUrlFor(String requestUrl) {
        return requestUrl.startsWith(ALIPAY_API_URL + "/api/") ? ALIPAY_API_URL : BASE_API_URL;
    }

    /**
     * An app API URL is encrypted unless it is an rsa handshake endpoint or a kuai_shou_ad path.
     */
    public static boolean requiresEncryption(String requestUrl) {
        return isAppApi(requestUrl) && !isPlaintextEndpoint(requestUrl);
    }

    public static boolean isPlaintextEndpoint(String requestUrl) {
        String url = normalizeUrl(requestUrl);
        return url.equals(BASE_API_URL + "/api/rsa/get")
                || url.equals(BASE_API_URL + "/api/rsa/exchange")
                || url.equals(ALIPAY_API_URL + "/api/rsa/get")
                || url.equals(ALIPAY_API_URL + "/api/rsa/exchange")
                || url.startsWith(BASE_API_URL + "/api/kuai_shou_ad/")
                || url.startsWith(ALIPAY_API_URL + "/api/kuai_shou_ad/")
                || url.startsWith(KUAISHOU_AD_BASE_URL + "/api/kuai_shou_ad/");
    }

    private static String normalizeUrl(String requestUrl) {
        if (requestUrl == null) return "";
        int query = requestUrl.indexOf('?');
        int fragment = requestUrl.indexOf('#');
        int end = requestUrl.length();
        if (query >= 0) end = Math.min(end, query);
        if (fragment >= 0) end = Math.min(end, fragment);
        String url = requestUrl.substring(0, end);
        while (url.endsWith("/") && url.length() > "https://x".length()) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
