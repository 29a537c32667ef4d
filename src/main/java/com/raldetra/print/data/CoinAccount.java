/*
 * Names a coin account: key joins the login identity and the user ID, and fileKey turns such a key
 * into a name that is safe for a SharedPreferences file.
 */
package com.raldetra.print.data;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CoinAccount {

    private CoinAccount() {
    }

    public static String key(String identity, String userId) {
        return identity + "#" + userId;
    }

    /**
     * The key holds "/" and ":" from its origin, so the file name is its SHA-256 in hex.
     */
    public static String fileKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
