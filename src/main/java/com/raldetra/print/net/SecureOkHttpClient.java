/*
 * Builds OkHttp clients whose calls pass through three interceptors in a fixed order: URL routing,
 * token injection for logged-in form posts to the v2 app API, and payload encryption. Routing runs
 * first so the later two judge the rewritten URL. The token is added before the crypto step folds
 * all query and form fields into one JSON payload. Encrypted requests go out as a POST form of
 * session id, IV and ciphertext, and their replies are decrypted with the same session before
 * callers see them.
 */
package com.raldetra.print.net;

import android.net.Uri;
import android.util.Base64;

import com.raldetra.print.SmokeApplication;
import com.raldetra.print.UserDataManager;
import com.raldetra.print.reward.RewardDeviceSignals;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.json.JSONObject;

public final class SecureOkHttpClient {
    /**
     * Set to "1" once a request body is encrypted; the crypto interceptor passes any request
     * already carrying it straight through, so a payload is never wrapped twice.
     */
    private static final String ENCRYPTED_HEADER = "X-App-Aes-Encrypted";
    private static final SecureRandom RANDOM = new SecureRandom();

    private SecureOkHttpClient() {}

    public static OkHttpClient create() {
        return newBuilder().build();
    }

    /**
     * Returns the builder rather than a client so callers can add settings; interceptors they add
     * run after the three added here.
     */
    public static OkHttpClient.Builder newBuilder() {
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    String original = request.url().toString();
                    // If routing leaves the URL unchanged the original request is reused;
                    // otherwise only its URL is replaced.
                    String routed = ApiConstants.routeUrl(original);
                    if (routed.equals(original)) return chain.proceed(request);
                    return chain.proceed(request.newBuilder().url(routed).build());
                })
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    String routed = request.url().toString();
                    String path = request.url().encodedPath();
                    if (!ApiConstants.isAppApi(routed) || !path.startsWith("/api/v2_")) {
                        return chain.proceed(request);
                    }
                    // These login and register endpoints are called before a token exists, so they
                    // are exempt.
                    if (path.equals("/api/v2_wechat_login/oauth")
                            || path.equals("/api/v2_wechat_login/index")
                            || path.equals("/api/v2_collect_login/register")) {
                        return chain.proceed(request);
                    }
                    // Without an application context, a login, a non-empty token or a form body (a
                    // GET with no body fails the instanceof check), the request goes out
                    // unchanged.
                    if (SmokeApplication.context == null) return chain.proceed(request);
                    UserDataManager userData = new UserDataManager(SmokeApplication.context);
                    if (!userData.isLoggedIn() || userData.getToken().isEmpty()) {
                        return chain.proceed(request);
                    }
                    if (!(request.body() instanceof FormBody)) {
                        return chain.proceed(request);
                    }

                    FormBody body = (FormBody) request.body();
                    FormBody.Builder builder = new FormBody.Builder();
                    boolean hasToken = false;
                    // Copies every field in order into a new form; a non-empty user_id that
                    // differs from the stored one fails the call with an IOException asking the
                    // user to refresh because the account changed.
                    for (int i = 0; i < body.size(); i++) {
                        String name = body.name(i);
                        String value = body.value(i);
                        if ("token".equals(name)) hasToken = true;
                        if ("user_id".equals(name) && !value.isEmpty() && !value.equals(userData.getUserId())) {
                            throw new IOException("账号已切换，请刷新页面");
                        }
                        builder.add(name, value);
                    }
                    // Only rebuild the request when the token has to be added
                    if (!hasToken) {
                        builder.add("token", userData.getToken());
                        // The original method is kept; only the body is swapped for the copy with
                        // the stored token appended last.
                        request = request.newBuilder()
                                .method(request.method(), builder.build())
                                .build();
                    }
                    return chain.proceed(request);
                })
                .addInterceptor(new CryptoInterceptor())
                .addInterceptor(SecureOkHttpClient::toBackendOrigin);
    }

    /**
     * The system property print.backend.origin (such as http://127.0.0.1:8080), when set, points
     * the app's hosts at that origin. Only scheme, host and port change, after routing, token and
     * encryption have judged the URL as written; unset, every URL stays as it is.
     */
    static Response toBackendOrigin(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl origin = HttpUrl.parse(System.getProperty("print.backend.origin", ""));
        String host = request.url().host();
        if (origin == null || !(host.equals(HttpUrl.get(ApiConstants.BASE_API_URL).host())
                || host.equals(HttpUrl.get(ApiConstants.ALIPAY_API_URL).host())
                || host.equals(HttpUrl.get(ApiConstants.KUAISHOU_AD_BASE_URL).host()))) {
            return chain.proceed(request);
        }
        return chain.proceed(request.newBuilder().url(request.url().newBuilder()
                .scheme(origin.scheme()).host(origin.host()).port(origin.port()).build()).build());
    }

    private static boolean requiresEncryption(String url) {
        return ApiConstants.requiresEncryption(url);
    }

    /**
     * Merges all request inputs into one JSON object: query parameters first, then body fields, so
     * a body field overwrites a same-named query parameter (URL ?a=1 with form a=2 gives
     * {"a":"2"}). A non-form body is written to a buffer and read as UTF-8 text.
     */
    private static JSONObject readPayload(Request request) throws Exception {
        JSONObject payload = new JSONObject();
        for (String name : request.url().queryParameterNames()) {
            payload.put(name, request.url().queryParameter(name));
        }

        RequestBody body = request.body();
        if (body instanceof FormBody) {
            FormBody form = (FormBody) body;
            for (int i = 0; i < form.size(); i++) {
                payload.put(form.name(i), form.value(i));
            }
            return payload;
        }

        if (body != null) {
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            String raw = buffer.readUtf8();
            if (!raw.isEmpty()) {
                try {
                    // A body that parses as a JSON object has each top-level key copied with its
                    // value type kept; anything else falls to the catch below.
                    JSONObject json = new JSONObject(raw);
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        payload.put(key, json.opt(key));
                    }
                } catch (Exception ignored) {
                    // Not JSON: treat the body as url-encoded key/value pairs
                    Uri parsed = Uri.parse("https://local/?" + raw);
                    // The dummy scheme and host only let Uri split the raw text as a query string,
                    // so "x=1&y=2" yields x and y.
                    for (String name : parsed.getQueryParameterNames()) {
                        payload.put(name, parsed.getQueryParameter(name));
                    }
                }
            }
        }
        return payload;
    }

    /**
     * Reading the body as a string consumes it, so every successful path returns a rebuilt
     * response with a new JSON body. The IV falls back to a plain "iv" key; if the ciphertext or
     * IV is missing or empty, the raw text is passed through unchanged.
     */
    private static Response decryptResponse(Response response, ApiCryptoSessionManager.CryptoSession session) throws IOException {
        ResponseBody body = response.body();
        if (body == null) return response;
        try {
            String raw = body.string();
            JSONObject json = new JSONObject(raw);
            String encrypted = json.optString(session.dataField, "");
            String encryptedIv = json.optString(session.ivField, json.optString("iv", ""));
            if (encrypted.isEmpty() || encryptedIv.isEmpty()) {
                return response.newBuilder()
                        .body(ResponseBody.create(MediaType.parse("application/json; charset=utf-8"), raw))
                        .build();
            }
            String decrypted = AesUtil.decrypt(
                    encrypted,
                    session.key,
                    Base64.decode(encryptedIv, Base64.DEFAULT)
            );
            return response.newBuilder()
                    .body(ResponseBody.create(MediaType.parse("application/json; charset=utf-8"), decrypted))
                    .build();
        } catch (Exception e) {
            // Any read, parse or decrypt failure closes the response before raising, so its
            // connection is released.
            response.close();
            throw new IOException("Failed to decrypt API response", e);
        }
    }

    private static String stripQuery(String url) {
        int index = url.indexOf('?');
        return index >= 0 ? url.substring(0, index) : url;
    }

    private static final class CryptoInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            if (SecureOkHttpClient.requiresEncryption(request.url().toString())
                    && !"1".equals(request.header(SecureOkHttpClient.ENCRYPTED_HEADER))) {
                ApiCryptoSessionManager.CryptoSession session;
                try {
                    // Blocks until a crypto session exists for this request's base URL, then
                    // builds the payload and appends device signals for its host.
                    session = ApiCryptoSessionManager.awaitSession(ApiConstants.baseUrlFor(request.url().toString()));
                    JSONObject payload = readPayload(request);
                    RewardDeviceSignals.append(payload, request.url().host());
                    byte[] iv = new byte[16];
                    RANDOM.nextBytes(iv);
                    String ivBase64 = Base64.encodeToString(iv, Base64.NO_WRAP);

                    FormBody encryptedBody = new FormBody.Builder()
                            .add(session.sessionField, session.id)
                            .add(session.ivField, ivBase64)
                            .add(session.dataField, AesUtil.encrypt(payload.toString(), session.key, iv))
                            .build();

                    // Always sent as POST with the query stripped, whatever the original method.
                    request = request.newBuilder()
                            .url(stripQuery(request.url().toString()))
                            .method("POST", encryptedBody)
                            .header(ENCRYPTED_HEADER, "1")
                            .build();
                } catch (Exception e) {
                    // Any failure getting the session or building the body fails the call with the
                    // path named, so nothing is sent unencrypted.
                    throw new IOException("Failed to encrypt API request: " + request.url().encodedPath(), e);
                }
                return decryptResponse(chain.proceed(request), session);
            }
            return chain.proceed(request);
        }
    }
}
