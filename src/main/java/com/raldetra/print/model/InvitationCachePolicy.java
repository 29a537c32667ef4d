/*
 * Decides whether a cached JSON response for a given endpoint URL can be reused. Each of four
 * known URLs has its own content check, and any other URL needs both "total" and "items". Null,
 * empty or malformed data gives false instead of throwing.
 */
package com.raldetra.print.model;

import com.raldetra.print.net.ApiConstants;
import com.google.gson.JsonObject;

public final class InvitationCachePolicy {
    private InvitationCachePolicy() {
    }

    public static boolean usable(String url, JsonObject data) {
        if (data == null || data.size() == 0) {
            return false;
        }
        try {
            if (ApiConstants.INVITE_POSTER_BACKGROUNDS.equals(url)) {
                return data.getAsJsonArray("items").size() > 0;
            }
            if (ApiConstants.INVITE_POSTER_QRCODE.equals(url)) {
                String qrCode = data.get("img").getAsString();
                // Strip a data-URI prefix such as "data:image/png;base64,"
                int marker = qrCode.indexOf(',');
                if (marker >= 0) {
                    qrCode = qrCode.substring(marker + 1);
                }
                String inviteCode = data.get("invite_code").getAsString();
                // After the prefix is stripped, the image must begin with this fixed text and be
                // more than 100 characters long. The invite code must be 1 to 64 ASCII letters or
                // digits.
                return qrCode.startsWith("iVBORw0KGgo")
                        && qrCode.length() > 100
                        && inviteCode.matches("[A-Za-z0-9]{1,64}");
            }
            if (ApiConstants.INVITATION_SUMMARY.equals(url)) {
                return !data.get("invite_code").getAsString().trim().isEmpty();
            }
            if (ApiConstants.CHECK_NUM.equals(url)) {
                // Usable only when both commission rates parse and lie between 0 and 1.
                return InvitationCommissionRules.descriptions(data).size() == 2;
            }
            return data.has("total") && data.has("items");
        } catch (RuntimeException exception) {
            return false;
        }
    }
}
