/*
 * Decides whether login uses the "alipay" provider from a feature switch, a persisted provider
 * string and two optional keys, and keeps no state.
 */
package com.raldetra.print.data;

import androidx.annotation.Nullable;

public final class LoginProvider {
    private LoginProvider() {
    }

    /**
     * An explicit persisted provider wins; otherwise Alipay is chosen only when no WeChat key
     * is present and an Alipay key is.
     */
    public static boolean isAlipay(boolean alipayEnabled, @Nullable String persistedProvider,
                                   @Nullable String wechatKey, @Nullable String alipayKey) {
        // A disabled switch or a persisted "wechat" returns false before any key is read; a null
        // provider simply fails both equals checks.
        if (!alipayEnabled || "wechat".equals(persistedProvider)) return false;
        if ("alipay".equals(persistedProvider)) return true;
        return (wechatKey == null || wechatKey.isEmpty())
                && alipayKey != null && !alipayKey.isEmpty();
    }
}
