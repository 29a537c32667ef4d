/*
 * The backend stand-in's invitation endpoints: a user's invitation summary (own code, whether they
 * are bound, how many they invited and the commission those brought today, yesterday and in all,
 * at the rates in Store that check_num states), the people they invited, binding a user to the
 * inviter owning a code, the invite poster's backgrounds (plain images it draws and publishes),
 * the user's invite QR (a PNG of their invite download link) and the welfare page's app list with
 * the icons it draws and serves. State lives in Store.
 */
package backend;

import static backend.BackendServer.reply;
import static backend.Store.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

final class Invitations {
    /** Where an invite QR leads: the app's install link, tagged with the inviter's code. */
    static final String INVITE_DOWNLOAD = "https://video.app-api.example/api/invite_apk_experiment/download?t=";
    private static final int PAGE_SIZE = 10;
    /** Poster templates: name, file, background tint, accent. */
    private static final String[][] BACKGROUNDS = {
            {"喜庆红", "invite_bg_red.png", "#FDECEC", "#C8102E"},
            {"清爽蓝", "invite_bg_blue.png", "#E8F0FB", "#1B5FAA"},
            {"自然绿", "invite_bg_green.png", "#E6F4EC", "#1E7B4F"},
    };
    /** The QR slot of every template, as x, y, width and height fractions of the poster. */
    private static final float[] QR_SLOT = {0.65f, 0.77f, 0.27f, 0.17f};
    /** The welfare page's apps: name, icon file, icon colour, download. */
    private static final String[][] APPS = {
            {"看视频领金币", "app_icon_video.png", "#FF7A00", "https://download.app-api.example/apk/video.apk"},
            {"打印助手", "app_icon_print.png", "#2D7FF9", "https://download.app-api.example/apk/print.apk"},
    };

    private Invitations() {}

    static void register(BackendServer server) {
        Store store = server.store;
        JsonArray backgrounds = new JsonArray();
        for (String[] template : BACKGROUNDS) {
            server.publish(template[1], background(Color.decode(template[2])));
            JsonObject item = new JsonObject();
            item.addProperty("name", template[0]);
            item.addProperty("url", "https://video.app-api.example/files/" + template[1]);
            item.addProperty("accent", template[3]);
            JsonArray slot = new JsonArray();
            for (float value : QR_SLOT) slot.add(value);
            item.add("qr", slot);
            backgrounds.add(item);
        }
        JsonArray apps = new JsonArray();
        for (String[] app : APPS) {
            JsonObject item = new JsonObject();
            item.addProperty("name", app[0]);
            item.addProperty("icon", server.publish(app[1], icon(Color.decode(app[2]))));
            item.addProperty("download_url", app[3]);
            apps.add(item);
        }

        server.on("/api/v2_invitation/summary", payload -> {
            Store.User user = store.caller(payload);
            if (user == null) return reply(0, "请先登录", null);
            List<Store.User> invited = store.invitedBy(user);
            BigDecimal today = BigDecimal.ZERO, yesterday = BigDecimal.ZERO, total = BigDecimal.ZERO;
            for (Store.User person : invited) {
                today = today.add(commissionFrom(store, person, LocalDate.now()));
                yesterday = yesterday.add(commissionFrom(store, person, LocalDate.now().minusDays(1)));
                total = total.add(commissionFrom(store, person, null));
            }
            JsonObject data = new JsonObject();
            data.addProperty("invite_code", user.inviteCode);
            data.addProperty("invite_bound", !user.inviterId.isEmpty());
            data.addProperty("people_count", invited.size());
            data.addProperty("today_income", money(today));
            data.addProperty("yesterday_income", money(yesterday));
            data.addProperty("total_income", money(total));
            JsonObject rules = new JsonObject();
            Coins.dailyBagConfig(rules);
            data.add("rules", rules);
            return reply(1, "ok", data);
        });

        server.on("/api/v2_invitation/people", payload -> {
            Store.User user = store.caller(payload);
            if (user == null) return reply(0, "请先登录", null);
            List<Store.User> invited = store.invitedBy(user);
            invited.sort(Comparator.comparingLong((Store.User person) -> person.createdAt).reversed());
            int page = Math.max(1, text(payload, "page").isEmpty() ? 1 : Integer.parseInt(text(payload, "page")));
            JsonArray list = new JsonArray();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            for (Store.User person : invited.subList(Math.min(invited.size(), (page - 1) * PAGE_SIZE),
                    Math.min(invited.size(), page * PAGE_SIZE))) {
                JsonObject row = new JsonObject();
                row.addProperty("nickname", person.name.isEmpty() ? "用户" + person.id : person.name);
                row.addProperty("created_at", format.format(new Date(person.createdAt)));
                row.addProperty("reward", money(commissionFrom(store, person, null)));
                list.add(row);
            }
            JsonObject data = new JsonObject();
            data.add("list", list);
            data.addProperty("has_more", invited.size() > page * PAGE_SIZE);
            return reply(1, "ok", data);
        });

        server.on("/api/v2_invitation/bind", payload -> {
            Store.User user = store.caller(payload);
            if (user == null) return reply(0, "请先登录", null);
            Store.User inviter = store.byInviteCode(text(payload, "invite_code").trim());
            if (inviter == null) return reply(0, "邀请码不存在", null);
            if (inviter == user) return reply(0, "不能绑定自己的邀请码", null);
            if (!user.inviterId.isEmpty()) return reply(0, "已绑定上级邀请码，不可修改", null);
            user.inviterId = inviter.id;
            JsonObject data = new JsonObject();
            data.addProperty("invite_code", user.inviteCode);
            data.addProperty("invite_bound", true);
            return reply(1, "绑定成功", data);
        });

        server.on("/api/apk/invite_backgrounds", payload -> {
            if (store.caller(payload) == null) return reply(0, "请先登录", null);
            JsonObject data = new JsonObject();
            data.add("items", backgrounds.deepCopy());
            return reply(1, "ok", data);
        });

        server.on("/api/apk/invite_qrcode", payload -> {
            Store.User user = store.caller(payload);
            if (user == null) return reply(0, "请先登录", null);
            String link = INVITE_DOWNLOAD + URLEncoder.encode(user.inviteCode, StandardCharsets.UTF_8);
            JsonObject data = new JsonObject();
            data.addProperty("download_url", link);
            data.addProperty("invite_code", user.inviteCode);
            if (!user.name.isEmpty()) data.addProperty("nickname", user.name);
            data.addProperty("img", "data:image/png;base64," + Base64.getEncoder().encodeToString(qrPng(link, 8)));
            return reply(1, "ok", data);
        });

        server.on("/api/apk/list_video", payload -> {
            JsonObject data = new JsonObject();
            data.add("list", apps.deepCopy());
            return reply(1, "ok", data);
        });
    }

    /**
     * What an inviter gets from one person they invited on a day (null: on every day): that
     * person's earnings at the first rate and their own invitees' at the second.
     */
    private static BigDecimal commissionFrom(Store store, Store.User person, LocalDate day) {
        BigDecimal commission = earned(person, day).multiply(Store.COMMISSION_SHARING_RATIO);
        for (Store.User second : store.invitedBy(person)) {
            commission = commission.add(earned(second, day).multiply(Store.SECOND_COMMISSION_RATE));
        }
        return commission;
    }

    private static BigDecimal earned(Store.User user, LocalDate day) {
        synchronized (user) {
            if (day != null) return user.earnedOn(day);
            return user.earned.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        }
    }

    private static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * A 900x1440 poster background in the tint: a white panel for the poster's text and a white
     * frame where QR_SLOT puts the QR.
     */
    private static byte[] background(Color tint) {
        BufferedImage image = new BufferedImage(900, 1440, BufferedImage.TYPE_INT_RGB);
        Graphics2D draw = image.createGraphics();
        draw.setColor(tint);
        draw.fillRect(0, 0, 900, 1440);
        draw.setColor(Color.WHITE);
        draw.fillRoundRect(90, 420, 720, 620, 40, 40);
        draw.fillRect(Math.round(QR_SLOT[0] * 900), Math.round(QR_SLOT[1] * 1440),
                Math.round(QR_SLOT[2] * 900), Math.round(QR_SLOT[3] * 1440));
        draw.dispose();
        return png(image);
    }

    /** A 192x192 round app icon in the colour. */
    private static byte[] icon(Color color) {
        BufferedImage image = new BufferedImage(192, 192, BufferedImage.TYPE_INT_ARGB);
        Graphics2D draw = image.createGraphics();
        draw.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        draw.setColor(color);
        draw.fillOval(0, 0, 192, 192);
        draw.setColor(Color.WHITE);
        draw.fillPolygon(new int[]{76, 76, 136}, new int[]{56, 136, 96}, 3);
        draw.dispose();
        return png(image);
    }

    /** A PNG of the QR code for the text, `scale` pixels a module. */
    static byte[] qrPng(String text, int scale) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
            BufferedImage image = new BufferedImage(matrix.getWidth() * scale, matrix.getHeight() * scale,
                    BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    image.setRGB(x, y, matrix.get(x / scale, y / scale) ? 0x000000 : 0xFFFFFF);
                }
            }
            return png(image);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] png(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
