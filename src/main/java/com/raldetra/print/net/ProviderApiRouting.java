/*
 * Chooses a base URL for a bare API path, then lets ActivityApiRouting apply the v2_ rewrite
 * against either known base.
 */
package com.raldetra.print.net;

public final class ProviderApiRouting {
    private ProviderApiRouting() {}

    /**
     * path must not be null. A wechat_login path is pinned to defaultBase, collect_login/register
     * to alipayBase, and any other path follows selectedBase.
     */
    public static String route(String path, String selectedBase, String defaultBase, String alipayBase) {
        String base = path.startsWith("/api/wechat_login/") ? defaultBase
                : path.startsWith("/api/collect_login/register") ? alipayBase
                : selectedBase;
        return ActivityApiRouting.route(base + path, defaultBase, alipayBase);
    }
}
