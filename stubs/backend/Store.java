/*
 * The backend stand-in's in-memory state: its users, found by id, token, WeChat openid or Alipay
 * account, with what each has earned, checked in, withdrawn and invited. Nothing outlives the
 * server.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Store {
    public static final String PACKAGE_NAME = "com.raldetra.print";
    /**
     * The commission rates check_num states: an inviter's share of what the users they invited
     * earn, and of what those users' own invitees earn.
     */
    public static final BigDecimal COMMISSION_SHARING_RATIO = new BigDecimal("0.2");
    public static final BigDecimal SECOND_COMMISSION_RATE = new BigDecimal("0.05");
    /**
     * The ad config check_num states: each ad type's daily cap ("1" reward video, "2" splash, "3"
     * interstitial, "4" banner, "5" native), and the users' share of an ad's eCPM.
     */
    public static final Map<String, Integer> AD_CAPS = Map.of("1", 20, "2", 10, "3", 10, "4", 5, "5", 5);
    public static final String SHARING_RATIO = "0.5";

    public static final class User {
        public final String id;
        public final String token = UUID.randomUUID().toString().replace("-", "");
        public final String inviteCode;
        public final long createdAt = System.currentTimeMillis();
        public String openid = "";
        public String alipayAccount = "";
        public String name = "";
        public String headImg = "";
        public String inviterId = "";
        /** Money in yuan: the balance, and what each day earned. */
        public BigDecimal money = BigDecimal.ZERO;
        public final Map<LocalDate, BigDecimal> earned = new LinkedHashMap<>();
        /** Every coin or money movement, newest last: {type, money, title, time}. */
        public final List<JsonObject> log = new ArrayList<>();
        public final List<LocalDate> checkins = new ArrayList<>();

        User(String id) {
            this.id = id;
            this.inviteCode = "P" + id + UUID.randomUUID().toString().substring(0, 4).toUpperCase();
        }

        public BigDecimal earnedOn(LocalDate day) {
            return earned.getOrDefault(day, BigDecimal.ZERO);
        }

        /** Adds money (negative for a withdrawal) and writes it to the log. */
        public synchronized void credit(BigDecimal amount, String type, String title) {
            money = money.add(amount);
            if (amount.signum() > 0) earned.merge(LocalDate.now(), amount, BigDecimal::add);
            JsonObject entry = new JsonObject();
            entry.addProperty("type", type);
            entry.addProperty("money", amount.toPlainString());
            entry.addProperty("title", title);
            entry.addProperty("create_time", System.currentTimeMillis() / 1000L);
            log.add(entry);
        }
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private int nextId = 1000;

    public synchronized User create() {
        User user = new User(String.valueOf(++nextId));
        users.put(user.id, user);
        return user;
    }

    public void delete(User user) {
        users.remove(user.id);
    }

    public User byId(String id) {
        return id == null ? null : users.get(id);
    }

    public User byToken(String token) {
        for (User user : users.values()) if (user.token.equals(token)) return user;
        return null;
    }

    public User byOpenid(String openid) {
        for (User user : users.values()) if (!openid.isEmpty() && user.openid.equals(openid)) return user;
        return null;
    }

    public User byAlipay(String account) {
        for (User user : users.values()) if (!account.isEmpty() && user.alipayAccount.equals(account)) return user;
        return null;
    }

    public User byInviteCode(String code) {
        for (User user : users.values()) if (user.inviteCode.equalsIgnoreCase(code)) return user;
        return null;
    }

    /** The user a request speaks for: by its token, else by its user_id. */
    public User caller(JsonObject payload) {
        User user = byToken(text(payload, "token"));
        return user != null ? user : byId(text(payload, "user_id"));
    }

    public List<User> invitedBy(User inviter) {
        List<User> invited = new ArrayList<>();
        for (User user : users.values()) if (user.inviterId.equals(inviter.id)) invited.add(user);
        return invited;
    }

    public static String text(JsonObject payload, String name) {
        return payload.has(name) && !payload.get(name).isJsonNull() ? payload.get(name).getAsString() : "";
    }

    public static JsonArray array(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) array.add(item);
        return array;
    }
}
