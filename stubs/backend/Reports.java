/*
 * The backend stand-in's ad and diagnostics endpoints. Ad eligibility (check/index) counts the
 * user's settled ads of a type today against the cap check_num gives the app (Store.AD_CAPS) and
 * hands out an event id and ad token; settlement (ad_data/add) credits the reward the app reckons
 * (eCPM x Store.SHARING_RATIO / 100000, rounded as AdReporter rounds it) once per event and writes
 * it to the user's log with its event id, for today's records and the balance log. It also keeps
 * clicks (one a settled event, of its type), load failures, ad traces, error logs and the tracking host's Kuaishou events it is sent,
 * and serves the welfare page's QR switch and poster. State lives in memory.
 */
package backend;

import static backend.BackendServer.reply;
import static backend.Store.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class Reports {
    /** Where the welfare page's QR poster leads: the app's download, tagged with its source. */
    private static final String WELFARE_DOWNLOAD = Invitations.INVITE_DOWNLOAD + "welfare";

    private Reports() {}

    /** One ad event handed out by check/index; score is set once settlement credits it. */
    private static final class AdEvent {
        final String userId;
        final String type;
        final String adToken = UUID.randomUUID().toString().replace("-", "");
        final LocalDate day = LocalDate.now();
        String score;
        boolean clicked;

        AdEvent(String userId, String type) {
            this.userId = userId;
            this.type = type;
        }
    }

    static void register(BackendServer server) {
        Store store = server.store;
        Map<String, AdEvent> events = new ConcurrentHashMap<>();
        Map<String, Integer> failures = new ConcurrentHashMap<>();
        List<JsonObject> traces = new CopyOnWriteArrayList<>();
        Map<String, String> errorLogs = new ConcurrentHashMap<>();
        List<JsonObject> tracked = new CopyOnWriteArrayList<>();
        String poster = "data:image/png;base64," + Base64.getEncoder().encodeToString(Invitations.qrPng(WELFARE_DOWNLOAD, 4));

        server.on("/api/v2_check/index", payload -> {
            Store.User user = store.caller(payload);
            if (user == null) return reply(0, "请先登录", null);
            String type = text(payload, "type");
            if (!Store.AD_CAPS.containsKey(type)) return reply(0, "广告类型无效", null);
            long settled = events.values().stream().filter(event -> event.userId.equals(user.id)
                    && event.type.equals(type) && event.day.equals(LocalDate.now()) && event.score != null).count();
            JsonObject data = new JsonObject();
            data.addProperty("allow_perk", 0);
            if (settled >= Store.AD_CAPS.get(type)) {
                data.addProperty("is_done", 1);
                return reply(1, "今日该广告次数已用完", data);
            }
            String eventId = UUID.randomUUID().toString();
            AdEvent event = new AdEvent(user.id, type);
            events.put(eventId, event);
            data.addProperty("is_done", 0);
            data.addProperty("event_id", eventId);
            data.addProperty("ad_token", event.adToken);
            return reply(1, "ok", data);
        });

        server.on("/api/v2_ad_data/add", payload -> {
            Store.User user = store.caller(payload);
            AdEvent event = events.get(text(payload, "event_id"));
            if (user == null || event == null || !event.userId.equals(user.id)
                    || !event.type.equals(text(payload, "type")) || !event.adToken.equals(text(payload, "ad_token"))) {
                return reply(0, "广告事件无效", null);
            }
            JsonObject data = new JsonObject();
            synchronized (event) {
                if (event.score == null) {
                    BigDecimal amount = new BigDecimal(ecpm(text(payload, "ad_info")) * Double.parseDouble(Store.SHARING_RATIO) / 100000)
                            .setScale(2, RoundingMode.HALF_UP);
                    synchronized (user) {
                        user.credit(amount, event.type, text(payload, "memo"));
                        user.log.get(user.log.size() - 1).addProperty("event_id", text(payload, "event_id"));
                    }
                    event.score = amount.toPlainString();
                }
                data.addProperty("score", event.score);
            }
            return reply(1, "ok", data);
        });

        server.on("/api/v2_ad_data/is_click", payload -> {
            Store.User user = store.caller(payload);
            AdEvent event = events.get(text(payload, "event_id"));
            if (user == null || event == null || !event.userId.equals(user.id) || event.score == null
                    || !event.type.equals(text(payload, "type"))) {
                return reply(0, "广告事件无效", null);
            }
            synchronized (event) {
                if (event.clicked) return reply(0, "该广告已点击", null);
                event.clicked = true;
            }
            return reply(1, "ok", new JsonObject());
        });

        server.on("/api/v2_check/fail_count", payload -> {
            Store.User user = store.caller(payload);
            if (user == null) return reply(0, "请先登录", null);
            JsonObject data = new JsonObject();
            data.addProperty("fail_count", failures.merge(user.id + "|" + text(payload, "type"), 1, Integer::sum));
            return reply(1, "ok", data);
        });

        server.on("/api/v2_ad_trace/upload", payload -> {
            JsonArray batch;
            try {
                batch = JsonParser.parseString(text(payload, "payload")).getAsJsonObject().getAsJsonArray("events");
            } catch (RuntimeException e) {
                batch = null;
            }
            if (batch == null) return reply(0, "追踪数据无效", null);
            batch.forEach(event -> traces.add(event.getAsJsonObject()));
            JsonObject data = new JsonObject();
            data.addProperty("received", batch.size());
            return reply(1, "ok", data);
        });

        server.on("/api/v2_collect_login/error_log", payload -> {
            String name = text(payload, "file_name");
            if (name.isEmpty() || text(payload, "msg").isEmpty()) return reply(0, "日志为空", null);
            errorLogs.put(name, text(payload, "msg"));
            return reply(1, "ok", new JsonObject());
        });

        server.on("/api/v2_collect_login/show_collect_code", payload -> {
            JsonObject data = new JsonObject();
            data.addProperty("show", !poster.isEmpty());
            return reply(1, "ok", data);
        });

        server.on("/api/apk/video_icon_poster", payload -> {
            JsonObject data = new JsonObject();
            data.addProperty("img", poster);
            data.addProperty("download_url", WELFARE_DOWNLOAD);
            return reply(1, "ok", data);
        });

        server.on("/api/kuai_shou_ad/track", payload -> {
            if (text(payload, "event_name").isEmpty()) return reply(0, "事件名无效", null);
            tracked.add(payload);
            return reply(1, "ok", new JsonObject());
        });
    }

    /** The eCPM in the ad_info snapshot the app sends; 0 where it gives none. */
    private static double ecpm(String adInfo) {
        try {
            return Double.parseDouble(JsonParser.parseString(adInfo).getAsJsonObject().get("ecpm").getAsString());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
