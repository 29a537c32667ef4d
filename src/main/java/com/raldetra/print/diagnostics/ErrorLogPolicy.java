/*
 * Pure helpers for the error reporter: they judge JSON replies from the server and build bounded,
 * filename-safe log names.
 */
package com.raldetra.print.diagnostics;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class ErrorLogPolicy {
    private ErrorLogPolicy() {}

    /**
     * An empty result means success or no code; code 1 is success, and a body that is not a JSON
     * object gives invalid_json_response.
     */
    public static String responseError(String requestPath, String body) {
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            if (!json.has("code")) return "";
            int code = json.get("code").getAsInt();
            if (code == 1) return "";
            if ("/api/check/index".equals(requestPath) && code == 0) return "";
            return "code=" + code;
        } catch (RuntimeException e) {
            return "invalid_json_response";
        }
    }

    public static boolean uploadAccepted(String body) {
        try {
            // A missing or non-numeric code throws inside the try, so it counts as rejected.
            return JsonParser.parseString(body).getAsJsonObject().get("code").getAsInt() == 1;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static String fileName(String type, String scene, String version, String userId, String timestamp, String invocation) {
        return "print_" + clean(type, 24) + "_" + clean(scene, 64)
                + "_v" + clean(version, 24)
                + "_u" + clean(userId, 32)
                + "_" + clean(timestamp, 24)
                + "_" + clean(invocation, 12) + ".log";
    }

    private static String clean(String value, int limit) {
        // Null or empty becomes unknown, and any character outside [A-Za-z0-9._-] becomes an
        // underscore before truncation, so "a b/c" at limit 3 gives "a_b".
        String safe = value == null || value.isEmpty() ? "unknown" : value.replaceAll("[^A-Za-z0-9._-]", "_");
        return safe.substring(0, Math.min(limit, safe.length()));
    }
}
