/*
 * Stateless boolean checks on a server reply and on whether an event's account matches the current
 * one.
 */
package com.raldetra.print.ads;

import com.google.gson.JsonObject;

public final class AdRequestPolicy {
    private AdRequestPolicy() {
    }

    /**
     * Example: {"code":1,"data":{"is_done":0}} gives true. A missing code, a non-numeric value or
     * the wrong shape throws and gives false.
     */
    public static boolean serverAllows(JsonObject response) {
        if (response == null) return false;
        try {
            if (response.get("code").getAsInt() != 1) return false;
            JsonObject data = response.getAsJsonObject("data");
            return data != null && data.has("is_done") && data.get("is_done").getAsInt() == 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * A null or empty event id never matches, even when the current key is empty.
     */
    public static boolean canAccount(boolean loggedIn, String eventUserId, String currentAccountKey) {
        return loggedIn && eventUserId != null && !eventUserId.isEmpty() && eventUserId.equals(currentAccountKey);
    }

    /**
     * allowGuest alone is enough to allow reporting.
     */
    public static boolean canReport(boolean loggedIn, String eventQid, String currentAccountKey, boolean allowGuest) {
        return allowGuest || canAccount(loggedIn, eventQid, currentAccountKey);
    }
}
