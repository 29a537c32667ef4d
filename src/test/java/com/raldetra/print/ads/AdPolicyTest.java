/*
 * Plain JUnit tests, with no Robolectric runner, of the static decisions in AdRequestPolicy and
 * AdRewardPolicy, each fed literal inputs. They pin down when a parsed server reply allows an ad
 * request and when an event may be counted or reported for an account. They also pin down when a
 * reward counts as valid.
 */
package com.raldetra.print.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import org.junit.Test;

public class AdPolicyTest {

    @Test
    public void serverAllowsOnlyAnOpenTaskWithCodeOne() {
        assertTrue(AdRequestPolicy.serverAllows(JsonParser.parseString("{\"code\":1,\"data\":{\"is_done\":0}}").getAsJsonObject()));
        assertFalse(AdRequestPolicy.serverAllows(JsonParser.parseString("{\"code\":1,\"data\":{\"is_done\":1}}").getAsJsonObject()));
        assertFalse(AdRequestPolicy.serverAllows(JsonParser.parseString("{\"code\":0,\"data\":{\"is_done\":0}}").getAsJsonObject()));
        // A reply with no code, data that is an array instead of an object, and a null reply must
        // all give false rather than throw. A throw would fail the test.
        assertFalse(AdRequestPolicy.serverAllows(JsonParser.parseString("{\"data\":{\"is_done\":0}}").getAsJsonObject()));
        assertFalse(AdRequestPolicy.serverAllows(JsonParser.parseString("{\"code\":1,\"data\":[]}").getAsJsonObject()));
        assertFalse(AdRequestPolicy.serverAllows(null));
    }

    @Test
    public void eventsCountOnlyForTheLoggedInAccountUnlessGuestsMayReport() {
        assertTrue(AdRequestPolicy.canAccount(true, "42", "42"));
        assertFalse(AdRequestPolicy.canAccount(false, "42", "42"));
        assertFalse(AdRequestPolicy.canAccount(true, "42", "43"));
        // Two empty ids are equal yet are refused, so matching ids alone do not let an event be
        // counted.
        assertFalse(AdRequestPolicy.canAccount(true, "", ""));
        // With its last flag true, canReport passes even with a false first flag, a null id and an
        // empty id. With that flag false and the first flag false, matching ids are still refused.
        assertTrue(AdRequestPolicy.canReport(false, null, "", true));
        assertFalse(AdRequestPolicy.canReport(false, "42", "42", false));
    }

    @Test
    public void rewardNeedsGrantLoginAndNoOtherUsersQid() {
        // A null or empty qid is accepted like the user's own id. Only a qid naming a different
        // user, or a false grant or login flag, makes the reward invalid.
        assertTrue(AdRewardPolicy.valid(true, true, "42", null));
        assertTrue(AdRewardPolicy.valid(true, true, "42", ""));
        assertTrue(AdRewardPolicy.valid(true, true, "42", "42"));
        assertFalse(AdRewardPolicy.valid(true, true, "42", "43"));
        assertFalse(AdRewardPolicy.valid(false, true, "42", "42"));
        assertFalse(AdRewardPolicy.valid(true, false, "42", "42"));
    }
}
