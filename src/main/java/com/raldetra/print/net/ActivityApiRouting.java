/*
 * Rewrites an absolute API URL so that certain first path segments after "/api/" gain a "v2_"
 * prefix. This happens only when the URL starts with "/api/" under one of the supplied base URLs;
 * any other URL is returned unchanged.
 */
package com.raldetra.print.net;

public final class ActivityApiRouting {
    private ActivityApiRouting() {}

    /** Rewrites known business endpoints under one of the given bases to their "v2_" prefixed path. */
    public static String route(String url, String... providerBaseUrls) {
        if (url == null) return null;
        // Bases are tried in order, and the first one whose "/api/" prefix matches decides the
        // result, because every branch after that match returns.
        for (String base : providerBaseUrls) {
            String apiPrefix = base + "/api/";
            if (!url.startsWith(apiPrefix)) continue;
            // Finds the slash that ends the first segment after "/api/". A URL with no later
            // slash, such as base + "/api/check", is returned untouched even though that segment
            // is listed.
            int end = url.indexOf('/', apiPrefix.length());
            if (end < 0) return url;
            switch (url.substring(apiPrefix.length(), end)) {
                case "ad_data": case "perk": case "invitation": case "payment":
                case "wechat_login": case "collect_login": case "check":
                    // Example: base + "/api/perk/daily_bag" becomes base +
                    // "/api/v2_perk/daily_bag", with the rest of the URL, query included, kept as
                    // is.
                    return apiPrefix + "v2_" + url.substring(apiPrefix.length());
                default:
                    return url;
            }
        }
        return url;
    }
}
