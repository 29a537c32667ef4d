/*
 * RSA encryption with a public key given as PEM text or as bare Base64 of its X.509 encoding.
 */
package com.raldetra.print.net;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public final class RsaUtil {

    private RsaUtil() {
    }

    /**
     * Returns the PKCS#1 v1.5 ciphertext of data's UTF-8 bytes, Base64 without line breaks.
     */
    public static String encryptWithPublicKey(String data, String publicKey) throws Exception {
        String body = publicKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(body, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
