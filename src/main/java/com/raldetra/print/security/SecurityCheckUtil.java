/*
 * Checks the device's network environment before ads and rewards. The server's is_check flag
 * turns the whole check on, and is_vpn adds the VPN test; UserDataManager keeps both, defaulting
 * to on. A proxy or an active VPN fails the check, and the report lists each test.
 */
package com.raldetra.print.security;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.text.TextUtils;
import android.util.Log;

import com.raldetra.print.UserDataManager;

public final class SecurityCheckUtil {
    private static final String TAG = "SecurityCheckUtil";

    private SecurityCheckUtil() {
    }

    public static class SecurityCheckResult {
        public final boolean isSecure;
        public final String failedReason;
        public final String detailReport;

        public SecurityCheckResult(boolean isSecure, String failedReason, String detailReport) {
            this.isSecure = isSecure;
            this.failedReason = failedReason;
            this.detailReport = detailReport;
        }
    }

    public static SecurityCheckResult performSecurityCheck(Context context) {
        UserDataManager dataManager = new UserDataManager(context);
        if (dataManager.getIsCheck() != 1) {
            return new SecurityCheckResult(true, "", "安全检测未开启");
        }
        StringBuilder report = new StringBuilder();
        String failedReason = "";
        boolean proxy = !TextUtils.isEmpty(System.getProperty("http.proxyHost"));
        report.append("代理：").append(proxy ? "已开启" : "未开启");
        if (proxy) failedReason = "检测到网络代理，请关闭后重试";
        if (dataManager.getIsVpnCheck() == 1) {
            boolean vpn = isVpnActive(context);
            report.append("\nVPN：").append(vpn ? "已开启" : "未开启");
            if (vpn && failedReason.isEmpty()) failedReason = "检测到VPN，请关闭后重试";
        }
        return new SecurityCheckResult(failedReason.isEmpty(), failedReason, report.toString());
    }

    /**
     * The check that runs before an ad request; memo names the request in the log.
     */
    public static SecurityCheckResult checkBeforeAdRequest(Activity activity, String memo) {
        SecurityCheckResult result = performSecurityCheck(activity);
        if (!result.isSecure) Log.w(TAG, memo + ": " + result.failedReason);
        return result;
    }

    public static boolean canRequestAd(Activity activity, String memo) {
        return checkBeforeAdRequest(activity, memo).isSecure;
    }

    private static boolean isVpnActive(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        return false;
    }
}
