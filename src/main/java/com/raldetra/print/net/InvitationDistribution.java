/*
 * Accepts a URL only if it uses HTTPS on one of two fixed hosts, has no user name or password,
 * uses port 443, has the exact path /api/invite_apk_experiment/download and carries a non-empty
 * "t" query parameter.
 */
package com.raldetra.print.net;

import okhttp3.HttpUrl;

public final class InvitationDistribution {
    public static final String BASE_URL = "https://video.app-api.example";

    private InvitationDistribution() {}

    public static boolean validDownloadUrl(String url) {
        HttpUrl u = url == null ? null : HttpUrl.parse(url);
        // HttpUrl.parse returns null for input it cannot parse, which fails the check. port()
        // reports 443 for an https URL with no explicit port, so only an explicit other port is
        // rejected.
        return u != null && "https".equals(u.scheme())
                && ("video.app-api.example".equals(u.host()) || "download.app-api.example".equals(u.host()))
                && u.port() == 443
                && u.username().isEmpty() && u.password().isEmpty()
                && "/api/invite_apk_experiment/download".equals(u.encodedPath())
                && u.queryParameter("t") != null && !u.queryParameter("t").isEmpty();
    }
}
