/*
 * A reward counts only when granted and logged in, and qid is null, empty or equal to uid.
 */
package com.raldetra.print.ads;

final class AdRewardPolicy {
    private AdRewardPolicy() {
    }

    static boolean valid(boolean rewarded, boolean loggedIn, String uid, String qid) {
        return rewarded && loggedIn && (qid == null || qid.isEmpty() || qid.equals(uid));
    }
}
