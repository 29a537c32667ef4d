/*
 * Plain JVM unit tests, run without an Android runner, for the static policy helpers: commission
 * wording, reuse of cached invitation replies, error-log judgement and file naming, activity URL
 * routing, and an AES round trip. Each test builds JSON or strings by hand, passes them straight
 * to one helper and checks the value it returns. No network or shared state is involved beyond the
 * base URL read from ApiConstants.
 */
package com.raldetra.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldetra.print.diagnostics.ErrorLogPolicy;
import com.raldetra.print.model.InvitationCachePolicy;
import com.raldetra.print.model.InvitationCommissionRules;
import com.raldetra.print.net.ActivityApiRouting;
import com.raldetra.print.net.AesUtil;
import com.raldetra.print.net.ApiConstants;

import org.junit.Test;

import java.util.Arrays;

public class PolicyTest {

    /**
     * Parses text that must be a JSON object; an array or primitive would make getAsJsonObject
     * throw, so every literal below is written as an object.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void commissionRatesBecomePercentagesInsideZeroToOne() {
        // 0.125 becomes 12.5%, and the numeric 1 for the second rate becomes 100%, so both string
        // and number values are accepted; the first-level line comes before the second.
        assertEquals(Arrays.asList("一级享受直邀用户收益的12.5%", "二级享受间推用户收益的100%"),
                InvitationCommissionRules.descriptions(json("{\"commission_sharing_ratio\":\"0.125\",\"second_commission_rate\":1}")));
        // A ratio of 1.5 lies outside zero to one and drops its line entirely, while a second rate
        // of 0 is inside the range and still yields 0%.
        assertEquals(Arrays.asList("二级享受间推用户收益的0%"),
                InvitationCommissionRules.descriptions(json("{\"commission_sharing_ratio\":\"1.5\",\"second_commission_rate\":\"0\"}")));
        // A ratio that does not parse gives no line, and with no second rate present the list is
        // empty.
        assertTrue(InvitationCommissionRules.descriptions(json("{\"commission_sharing_ratio\":\"x\"}")).isEmpty());
    }

    @Test
    public void invitationCacheIsReusedOnlyWhenItsContentIsWhole() {
        // Every endpoint sits on the app's own base, so only the path after /api/ changes between
        // cases.
        String base = ApiConstants.BASE_API_URL + "/api/";
        // A data-URL image padded with 100 'A' characters; a later case shows that the short
        // prefix alone, with no scheme or padding, is refused.
        String png = "data:image/png;base64,iVBORw0KGgo" + new String(new char[100]).replace('\0', 'A');
        assertTrue(InvitationCachePolicy.usable(base + "apk/invite_qrcode", json("{\"img\":\"" + png + "\",\"invite_code\":\"AB12\"}")));
        // A hyphen in the invite code is enough to refuse an otherwise identical reply.
        assertFalse(InvitationCachePolicy.usable(base + "apk/invite_qrcode", json("{\"img\":\"" + png + "\",\"invite_code\":\"AB-12\"}")));
        assertFalse(InvitationCachePolicy.usable(base + "apk/invite_qrcode", json("{\"img\":\"iVBORw0KGgo\",\"invite_code\":\"AB12\"}")));
        assertFalse(InvitationCachePolicy.usable(base + "apk/invite_backgrounds", json("{\"items\":[]}")));
        // A blank invite code counts as missing, and a check_num reply that holds only a
        // commission ratio is refused.
        assertFalse(InvitationCachePolicy.usable(base + "invitation/summary", json("{\"invite_code\":\" \"}")));
        assertFalse(InvitationCachePolicy.usable(base + "collect_login/check_num", json("{\"commission_sharing_ratio\":\"0.1\"}")));
        // For the people list, total 0 with an empty items array counts as whole, but a missing
        // items field or a null reply does not, so emptiness alone is no reason to refuse.
        assertTrue(InvitationCachePolicy.usable(base + "invitation/people", json("{\"total\":0,\"items\":[]}")));
        assertFalse(InvitationCachePolicy.usable(base + "invitation/people", json("{\"total\":0}")));
        assertFalse(InvitationCachePolicy.usable(base + "invitation/people", null));
    }

    @Test
    public void errorLogJudgesRepliesAndBuildsSafeNames() {
        // An empty string means the reply is fine: code 1 on user/info, and code 0 on check/index
        // only.
        assertEquals("", ErrorLogPolicy.responseError("/api/user/info", "{\"code\":1}"));
        assertEquals("", ErrorLogPolicy.responseError("/api/check/index", "{\"code\":0}"));
        // The same code 0 on user/info is reported as code=0, and a body that is not JSON as
        // invalid_json_response.
        assertEquals("code=0", ErrorLogPolicy.responseError("/api/user/info", "{\"code\":0}"));
        assertEquals("invalid_json_response", ErrorLogPolicy.responseError("/api/user/info", "<html>"));
        // An upload counts as accepted only when the reply carries code 1; a msg of ok without a
        // code is refused.
        assertTrue(ErrorLogPolicy.uploadAccepted("{\"code\":1}"));
        assertFalse(ErrorLogPolicy.uploadAccepted("{\"msg\":\"ok\"}"));
        // Spaces become underscores, the null third argument shows as vunknown and the fourth gets
        // a u prefix: crash, "a b", null, 7, 1, x give print_crash_a_b_vunknown_u7_1_x.log.
        assertEquals("print_crash_a_b_vunknown_u7_1_x.log", ErrorLogPolicy.fileName("crash", "a b", null, "7", "1", "x"));
    }

    @Test
    public void activityRoutingUsesTheFirstMatchingBaseOnly() {
        String base = "https://video.app-api.example";
        // The URL matches the second base, so the non-matching first one is skipped; its
        // check/index path gains the v2_ prefix and keeps ?a=1.
        assertEquals(base + "/api/v2_check/index?a=1", ActivityApiRouting.route(base + "/api/check/index?a=1", "https://other.example", base));
        // Plain /api/check and user/info stay unchanged, so only check/index is rewritten.
        assertEquals(base + "/api/check", ActivityApiRouting.route(base + "/api/check", base));
        assertEquals(base + "/api/user/info", ActivityApiRouting.route(base + "/api/user/info", base));
        // A host outside the base list passes through unchanged, even with the rewritable path.
        assertEquals("https://other.example/api/check/index", ActivityApiRouting.route("https://other.example/api/check/index", base));
    }

    @Test
    public void aesRoundTripAndWrongKeyFails() throws Exception {
        // A 16-byte ASCII key gives AES-128, and the IV is one 16-byte block.
        byte[] key = "0123456789abcdef".getBytes();
        byte[] iv = new byte[16];
        String sealed = AesUtil.encrypt("{\"coins\":5}", key, iv);
        assertEquals("{\"coins\":5}", AesUtil.decrypt(sealed, key, iv));
        // Decrypting with another key may throw or may return other text; the test accepts either
        // outcome, as long as the original is never recovered.
        try {
            assertFalse("{\"coins\":5}".equals(AesUtil.decrypt(sealed, "fedcba9876543210".getBytes(), iv)));
        } catch (Exception expected) {
        }
    }
}
