/*
 * The backend stand-in's account endpoints: WeChat login (oauth turns a code into an openid and a
 * one-time login ticket, index logs that openid in), Alipay register/login and account delete.
 */
package backend;

import static backend.BackendServer.reply;
import static backend.Store.text;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Accounts {
    private Accounts() {}

    static void register(BackendServer server) {
        Store store = server.store;
        Set<String> usedCodes = ConcurrentHashMap.newKeySet();
        Map<String, String> tickets = new ConcurrentHashMap<>();

        server.on("/api/v2_wechat_login/oauth", payload -> {
            String code = text(payload, "code");
            if (code.isEmpty() || !usedCodes.add(code)) return reply(0, "授权码无效或已使用", null);
            JsonObject data = new JsonObject();
            String openid = "o" + Integer.toHexString(code.hashCode());
            String ticket = UUID.randomUUID().toString();
            tickets.put(ticket, openid);
            data.addProperty("openid", openid);
            data.addProperty("unionid", "u" + openid);
            data.addProperty("nickname", "微信用户" + openid.substring(1, 5));
            data.addProperty("headimgurl", "");
            data.addProperty("login_ticket", ticket);
            return reply(1, "ok", data);
        });

        server.on("/api/v2_wechat_login/index", payload -> {
            String openid = text(payload, "openid");
            if (!openid.equals(tickets.remove(text(payload, "login_ticket")))) {
                return reply(0, "登录凭证无效，请重新授权", null);
            }
            Store.User user = store.byOpenid(openid);
            if (user == null) {
                user = store.create();
                user.openid = openid;
            }
            user.name = text(payload, "user_name");
            return reply(1, "登录成功", userData(user));
        });

        server.on("/api/v2_collect_login/register", payload -> {
            String account = text(payload, "alipay_account").trim();
            if (account.isEmpty()) return reply(0, "请输入支付宝账号", null);
            Store.User user = store.byAlipay(account);
            if (user == null) {
                user = store.create();
                user.alipayAccount = account;
                user.name = text(payload, "real_name");
                Store.User inviter = store.byInviteCode(text(payload, "invite_code"));
                if ("1".equals(text(payload, "bind_invite_on_login")) && inviter != null) user.inviterId = inviter.id;
            }
            return reply(1, "登录成功", userData(user));
        });

        server.on("/api/v2_collect_login/del", payload -> {
            Store.User user = store.caller(payload);
            if (user == null) return reply(0, "账号不存在", null);
            store.delete(user);
            return reply(1, "账号已注销", new JsonObject());
        });
    }

    /** What a login or user-info reply says of a user. */
    static JsonObject userData(Store.User user) {
        JsonObject data = new JsonObject();
        data.addProperty("id", user.id);
        data.addProperty("user_name", user.name);
        data.addProperty("token", user.token);
        data.addProperty("package_name", Store.PACKAGE_NAME);
        data.addProperty("alipay_account", user.alipayAccount);
        data.addProperty("money", user.money.toPlainString());
        data.addProperty("today_money", user.earnedOn(LocalDate.now()).toPlainString());
        data.addProperty("last_day_money", user.earnedOn(LocalDate.now().minusDays(1)).toPlainString());
        data.addProperty("invite_code", user.inviteCode);
        data.addProperty("invite_id", user.inviterId.isEmpty() ? 0 : Long.parseLong(user.inviterId));
        return data;
    }
}
