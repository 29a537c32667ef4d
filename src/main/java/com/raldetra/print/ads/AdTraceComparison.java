/*
 * Compares five ad fields between the exposure snapshot and a later one, labelling each match,
 * different or unknown. A field is unknown when either side lacks it or holds JSON null or an
 * empty string; otherwise the string forms must be exactly equal, so creative ids c1 and c2 are
 * different.
 */
package com.raldetra.print.ads;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class AdTraceComparison {
    private AdTraceComparison() { }

    static JsonObject compare(JsonObject exposure, JsonObject current) {
        JsonObject result = new JsonObject();
        String[] keys = new String[] {
                "network_id", "network_placement_id",
                "load_id", "creative_id", "ecpm" };
        for (String key : keys) {
            String before = value(exposure, key);
            String after = value(current, key);
            String label;
            if (before.isEmpty() || after.isEmpty()) {
                label = "unknown";
            } else {
                label = before.equals(after) ? "match" : "different";
            }
            result.addProperty(key, label);
        }
        return result;
    }

    private static String value(JsonObject object, String key) {
        if (object == null) return "";
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull()
                ? "" : value.getAsString();
    }
}
