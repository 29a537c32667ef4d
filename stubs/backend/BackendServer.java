/*
 * Stand-in for the app's backend server, which can't be had here. It listens on 127.0.0.1 with the
 * JDK's HTTP server, makes its own RSA key pair for the handshake (/api/rsa/get, /api/rsa/exchange),
 * keeps one AES key a session, decrypts each encrypted form and encrypts each reply with it, and
 * hands the payload to the endpoint registered for the path it receives. State lives in memory
 * (Store). Files it makes (posters, QR codes) are served under /files/. Start it alone with
 * `mvn -q compile exec:java -Dexec.mainClass=backend.BackendServer [-Dbackend.port=PORT]`; the app is
 * pointed at it by the system property print.backend.origin.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class BackendServer {
    /** Answers one request's payload with the whole reply root. */
    public interface Endpoint {
        JsonObject handle(JsonObject payload) throws Exception;
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    public final Store store = new Store();
    private final HttpServer server;
    private final KeyPair keyPair;
    private final Map<String, byte[]> sessions = new ConcurrentHashMap<>();
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private BackendServer(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        Accounts.register(this);
        Coins.register(this);
        Invitations.register(this);
        Reports.register(this);
        server.start();
    }

    /** Starts a server on the given port, 0 for a free one. */
    public static BackendServer start(int port) throws Exception {
        return new BackendServer(port);
    }

    public static void main(String[] args) throws Exception {
        BackendServer backend = start(Integer.getInteger("backend.port", 0));
        System.out.println("Backend stand-in at " + backend.origin()
                + " (set -Dprint.backend.origin=" + backend.origin() + ")");
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers an endpoint under the path the server receives, e.g. /api/v2_perk/daily_bag. */
    public void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** Keeps a file it made and returns the URL it is served under. */
    public String publish(String name, byte[] content) {
        files.put(name, content);
        return origin() + "/files/" + name;
    }

    public static JsonObject reply(int code, String msg, JsonElement data) {
        JsonObject root = new JsonObject();
        root.addProperty("code", code);
        root.addProperty("msg", msg);
        if (data != null) root.add("data", data);
        return root;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                send(exchange, 200, "image/png", files.get(path.substring(7)));
            } else if (path.equals("/api/rsa/get")) {
                JsonObject data = new JsonObject();
                data.addProperty("public_key", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
                json(exchange, reply(1, "ok", data));
            } else if (path.equals("/api/rsa/exchange")) {
                json(exchange, exchangeKey(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject()));
            } else if (!endpoints.containsKey(path)) {
                json(exchange, 404, reply(0, "接口不存在", null));
            } else {
                JsonObject form = form(exchange.getRequestURI().getRawQuery(), body);
                if (!form.has("session_id")) {
                    json(exchange, endpoints.get(path).handle(form));
                    return;
                }
                byte[] key = sessions.get(form.get("session_id").getAsString());
                if (key == null) {
                    json(exchange, 401, reply(0, "会话已失效", null));
                    return;
                }
                JsonObject payload;
                try {
                    payload = JsonParser.parseString(new String(aes(Cipher.DECRYPT_MODE, key,
                            Base64.getMimeDecoder().decode(form.get("iv").getAsString()),
                            Base64.getMimeDecoder().decode(form.get("data").getAsString())),
                            StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (Exception e) {
                    json(exchange, 400, reply(0, "请求数据无效", null));
                    return;
                }
                byte[] iv = new byte[16];
                RANDOM.nextBytes(iv);
                JsonObject sealed = new JsonObject();
                sealed.addProperty("iv", Base64.getEncoder().encodeToString(iv));
                sealed.addProperty("data", Base64.getEncoder().encodeToString(
                        aes(Cipher.ENCRYPT_MODE, key, iv, endpoints.get(path).handle(payload).toString()
                                .getBytes(StandardCharsets.UTF_8))));
                json(exchange, sealed);
            }
        } catch (Exception e) {
            json(exchange, 500, reply(0, "服务器错误: " + e, null));
        } finally {
            exchange.close();
        }
    }

    private JsonObject exchangeKey(JsonObject request) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        byte[] key = rsa.doFinal(Base64.getMimeDecoder().decode(request.get("encrypted_key").getAsString()));
        if (key.length != 16) return reply(0, "密钥长度无效", null);
        String id = UUID.randomUUID().toString();
        sessions.put(id, key);
        JsonObject data = new JsonObject();
        data.addProperty("session_id", id);
        return reply(1, "ok", data);
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(input);
    }

    /** Query parameters, then a JSON object or url-encoded form body, as one object of fields. */
    private static JsonObject form(String query, byte[] body) {
        JsonObject fields = new JsonObject();
        addPairs(fields, query);
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            for (String name : json.keySet()) fields.add(name, json.get(name));
        } else {
            addPairs(fields, text);
        }
        return fields;
    }

    private static void addPairs(JsonObject fields, String pairs) {
        if (pairs == null || pairs.isEmpty()) return;
        for (String pair : pairs.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            fields.addProperty(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void json(HttpExchange exchange, JsonObject root) throws IOException {
        json(exchange, 200, root);
    }

    private static void json(HttpExchange exchange, int status, JsonObject root) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", root.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] content) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }
}
