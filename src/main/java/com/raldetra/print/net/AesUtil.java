/*
 * Encrypts UTF-8 text to Base64 ciphertext, and decrypts it back, with AES in CBC mode. The caller
 * supplies the key and IV, and decrypt needs the same key and IV that encrypt used.
 */
package com.raldetra.print.net;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES/CBC/PKCS5Padding helper working on UTF-8 text and Base64 ciphertext. */
public final class AesUtil {

    private AesUtil() {}

    /**
     * The key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws. The output is a
     * single line of Base64 with no line breaks.
     */
    public static String encrypt(String content, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String decrypt(String content, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // Decoding with Base64.DEFAULT also accepts input wrapped over several lines. A wrong key
        // or IV makes doFinal either throw on bad padding or return garbled text.
        byte[] decoded = Base64.decode(content, Base64.DEFAULT);
        return new String(cipher.doFinal(decoded), StandardCharsets.UTF_8);
    }
}
