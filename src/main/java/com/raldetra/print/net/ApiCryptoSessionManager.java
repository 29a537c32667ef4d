/*
 * Obtains and caches an AES session key for each base URL, for encrypted API traffic. awaitSession
 * returns a cached session while it has more than a minute left. Otherwise it runs a two-step
 * handshake on a worker thread. First it reads an RSA public key and field names from
 * /api/rsa/get. Then it POSTs a fresh 16-byte key, encrypted with that RSA key, to
 * /api/rsa/exchange, which answers with a session id. Sessions are kept in memory and mirrored to
 * SharedPreferences, so init can restore still-valid ones; before init, nothing is persisted or
 * restored.
 */
package com.raldetra.print.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.raldetra.print.reward.RewardDeviceSignals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class ApiCryptoSessionManager {
    private static final String PREFS = "api_crypto_session";
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .addInterceptor(SecureOkHttpClient::toBackendOrigin).build();
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Keyed by base URL string and read and written without any further locking.
     */
    private static final ConcurrentHashMap<String, CryptoSession> sessions = new ConcurrentHashMap<>();
    /**
     * Set by init. While it is null, persist and restore do nothing and clientId returns a new
     * random id on every call.
     */
    private static Context appContext;

    private ApiCryptoSessionManager() {}

    /**
     * appContext must be set before restore, because restore returns early without it.
     */
    public static void init(Context context) {
        RewardDeviceSignals.init(context);
        appContext = context.getApplicationContext();
        restore(ApiConstants.BASE_API_URL);
        restore(ApiConstants.ALIPAY_API_URL);
    }

    /**
     * On a cache miss, every caller starts its own handshake thread, so two concurrent misses each
     * fetch a session and the later put overwrites the earlier one. The caller blocks for up to 12
     * seconds; after a timeout, the worker's result is simply not used.
     */
    public static CryptoSession awaitSession(String baseUrl) throws Exception {
        CryptoSession cached = sessions.get(baseUrl);
        if (isValid(cached)) return cached;

        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<CryptoSession> result = new AtomicReference<>();
        final AtomicReference<Throwable> error = new AtomicReference<>();
        new Thread(() -> {
            try {
                result.set(fetchSession(baseUrl));
            } catch (Throwable throwable) {
                error.set(throwable);
            } finally {
                latch.countDown();
            }
        }, "smoke-api-crypto").start();

        // A timeout and a handshake failure both reach the caller as IOException, and a failure
        // keeps the original throwable as its cause.
        if (!latch.await(12, TimeUnit.SECONDS)) throw new IOException("AES session timeout");
        if (error.get() != null) throw new IOException("AES session failed", error.get());
        // A fresh session is cached and persisted directly. Its 24-hour expiry keeps it passing
        // isValid on later calls.
        CryptoSession session = result.get();
        sessions.put(baseUrl, session);
        persist(baseUrl, session);
        return session;
    }

    private static CryptoSession fetchSession(String baseUrl) throws Exception {
        Request keyRequest = new Request.Builder().url(baseUrl + "/api/rsa/get").get().build();
        try (Response keyResponse = CLIENT.newCall(keyRequest).execute()) {
            // A missing body becomes "", and parsing "" makes the JSONObject constructor throw, so
            // the handshake fails.
            String body = keyResponse.body() == null ? "" : keyResponse.body().string();
            JSONObject json = new JSONObject(body);
            JSONObject data = json.optJSONObject("data");
            // value searches the root, then data, then data.data. The key may arrive as text under
            // public_key or as Base64-encoded text under public_key_base64, which is decoded only
            // when public_key is empty.
            String publicKey = value(json, data, "public_key");
            String publicKeyBase64 = value(json, data, "public_key_base64");
            if (TextUtils.isEmpty(publicKey) && !TextUtils.isEmpty(publicKeyBase64)) {
                publicKey = new String(Base64.decode(publicKeyBase64, Base64.DEFAULT), StandardCharsets.UTF_8);
            }
            if (TextUtils.isEmpty(publicKey)) throw new IllegalStateException("public_key empty");

            // The server may rename the session-id, IV and payload fields. For example,
            // data.session_id_field = "sid" makes the exchange reply be searched for "sid".
            // Without an override, the defaults session_id, iv and data are used.
            String sessionField = field(json, data, "session_id");
            String ivField = field(json, data, "iv");
            String dataField = field(json, data, "data");
            // The key consists of ASCII letters and digits only, so turning it into a UTF-8 String
            // for RSA encryption keeps the exact same 16 bytes.
            byte[] key = randomKey();
            JSONObject exchange = new JSONObject();
            exchange.put("encrypted_key", RsaUtil.encryptWithPublicKey(new String(key, StandardCharsets.UTF_8), publicKey));
            exchange.put("client_id", clientId());
            // Asks for a lifetime of 86400 seconds, which is one day, the same span as the local
            // expiry set below.
            exchange.put("expire", 86400L);
            Request exchangeRequest = new Request.Builder()
                    .url(baseUrl + "/api/rsa/exchange")
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), exchange.toString()))
                    .build();
            try (Response exchangeResponse = CLIENT.newCall(exchangeRequest).execute()) {
                String exchangeBody = exchangeResponse.body() == null ? "" : exchangeResponse.body().string();
                JSONObject exchangeJson = new JSONObject(exchangeBody);
                JSONObject exchangeData = exchangeJson.optJSONObject("data");
                // The id is looked up under the server-chosen session field, and an empty result
                // after both lookups aborts the handshake.
                String id = value(exchangeJson, exchangeData, sessionField);
                if (TextUtils.isEmpty(id) && exchangeData != null && exchangeData.optJSONObject("data") != null) {
                    id = exchangeData.optJSONObject("data").optString(sessionField, "");
                }
                if (TextUtils.isEmpty(id)) throw new IllegalStateException("session_id empty");
                // expireAt is the current local time plus 86,400,000 ms (24 hours). No expiry from
                // the server reply is read.
                return new CryptoSession(id, key, sessionField, ivField, dataField, System.currentTimeMillis() + 24L * 60L * 60L * 1000L);
            }
        }
    }

    /**
     * Each of the 16 bytes is one of 62 alphanumeric characters chosen with SecureRandom, which
     * gives 16 × log2(62), about 95 bits of randomness.
     */
    private static byte[] randomKey() {
        byte[] key = new byte[16];
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < key.length; i++) key[i] = (byte) chars.charAt(RANDOM.nextInt(chars.length()));
        return key;
    }

    /**
     * Returns the first non-empty string for key, checking root, then data, then data.data, and
     * returns "" when none has it. A null root or data is skipped.
     */
    private static String value(JSONObject root, JSONObject data, String key) {
        String value = root == null ? "" : root.optString(key, "");
        if (!TextUtils.isEmpty(value)) return value;
        value = data == null ? "" : data.optString(key, "");
        if (!TextUtils.isEmpty(value)) return value;
        JSONObject nested = data == null ? null : data.optJSONObject("data");
        return nested == null ? "" : nested.optString(key, "");
    }

    /**
     * Example: with {"data":{"iv_field":"nonce"}}, field(..., "iv") returns "nonce"; without that
     * entry it returns "iv".
     */
    private static String field(JSONObject root, JSONObject data, String key) {
        String override = value(root, data, key + "_field");
        return TextUtils.isEmpty(override) ? key : override;
    }

    /**
     * The bare 32-hex-character id is generated once and stored in the PREFS file, and the
     * "android-install-" prefix is added on each return. Without appContext, a new unprefixed id
     * is returned on every call.
     */
    private static String clientId() {
        if (appContext == null) return UUID.randomUUID().toString().replace("-", "");
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("install_client_id", "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("install_client_id", id).apply();
        }
        return "android-install-" + id;
    }

    /**
     * Requires a non-empty id, a 16-byte key and more than 60 seconds of remaining life, so a
     * session is renewed once it is within a minute of expireAt.
     */
    private static boolean isValid(CryptoSession session) {
        return session != null && !TextUtils.isEmpty(session.id) && session.key != null && session.key.length == 16
                && session.expireAt > System.currentTimeMillis() + 60000L;
    }

    /**
     * A base equal to ALIPAY_API_URL uses the PREFS file with an "_alipay" suffix; any other base
     * uses PREFS itself.
     */
    private static String sessionPrefs(String baseUrl) {
        return baseUrl.equals(ApiConstants.ALIPAY_API_URL) ? PREFS + "_alipay" : PREFS;
    }

    private static void persist(String baseUrl, CryptoSession session) {
        if (appContext == null || session == null) return;
        // The key is stored as Base64 text, and apply() writes to disk asynchronously.
        appContext.getSharedPreferences(sessionPrefs(baseUrl), Context.MODE_PRIVATE).edit()
                .putString("id", session.id)
                .putString("key", Base64.encodeToString(session.key, Base64.NO_WRAP))
                .putString("sessionField", session.sessionField)
                .putString("ivField", session.ivField)
                .putString("dataField", session.dataField)
                .putLong("expireAt", session.expireAt)
                .apply();
    }

    /**
     * Missing entries give an empty id and an empty key, which fail isValid, so nothing is cached.
     * Any exception while building the session is swallowed with the same outcome.
     */
    private static void restore(String baseUrl) {
        if (appContext == null) return;
        SharedPreferences prefs = appContext.getSharedPreferences(sessionPrefs(baseUrl), Context.MODE_PRIVATE);
        try {
            CryptoSession session = new CryptoSession(prefs.getString("id", ""),
                    Base64.decode(prefs.getString("key", ""), Base64.DEFAULT),
                    prefs.getString("sessionField", "session_id"), prefs.getString("ivField", "iv"),
                    prefs.getString("dataField", "data"), prefs.getLong("expireAt", 0L));
            if (isValid(session)) sessions.put(baseUrl, session);
        } catch (Exception ignored) {}
    }

    /**
     * Holds one negotiated session: its id and raw key, the field names the server chose for the
     * session id, IV and payload, and the local expiry in epoch milliseconds. The constructor
     * stores the caller's key array itself, not a copy.
     */
    public static final class CryptoSession {
        public final String id;
        public final byte[] key;
        public final String sessionField;
        public final String ivField;
        public final String dataField;
        public final long expireAt;

        CryptoSession(String id, byte[] key, String sessionField, String ivField, String dataField, long expireAt) {
            this.id = id;
            this.key = key;
            this.sessionField = sessionField;
            this.ivField = ivField;
            this.dataField = dataField;
            this.expireAt = expireAt;
        }
    }
}
