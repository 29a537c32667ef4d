/*
 * The backend stand-in's wallet and perk endpoints: the wallet read (todayMoney), withdrawals to
 * Alipay or WeChat in fixed tiers, the balance log, today's coin records, the config the app reads
 * from check_num, the perk config and the daily bag. Everything is computed from the user's money
 * log in Store, to which ad rewards, bag prizes and withdrawals are written: an Alipay withdrawal
 * is paid at once; a WeChat one is debited at once and waits as a transfer, with a package of its
 * own, for the user to confirm receipt in WeChat, until WeChat tells the server so
 * (/api/v2_payment/wechat_notify with that package_info). A bag prize is drawn once a day after
 * enough ads.
 */
package backend;

import static backend.BackendServer.reply;
import static backend.Store.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

final class Coins {
    /** Withdraw tiers in yuan and how often a day each may be used, paired by index. */
    private static final String[] WITHDRAW_MONEY = {"0.1", "1", "5"};
    private static final int[] WITHDRAW_NUM = {1, 2, 3};
    private static final int DAILY_BAG_ADS = 3;
    private static final BigDecimal DAILY_BAG_MIN = new BigDecimal("0.10");
    private static final BigDecimal DAILY_BAG_MAX = new BigDecimal("0.50");
    private static final int PAGE_SIZE = 20;

    private Coins() {}

    static void register(BackendServer server) {
        Store store = server.store;
        // WeChat transfers waiting for the user's confirmation, by package_info.
        Map<String, Store.User> transfers = new ConcurrentHashMap<>();

        server.on("/api/v2_collect_login/todayMoney", payload -> {
            Store.User user = store.caller(payload);
            if (user == null) return reply(0, "登录已失效，请重新登录", null);
            JsonObject data = wallet(user);
            data.addProperty("withdraw_channel", data.has("pending_withdraw") ? "wechat" : text(payload, "withdraw_channel"));
            return reply(1, "ok", data);
        });

        server.on("/api/v2_collect_login/applywithdraw", payload -> withdraw(store, payload, "提现到支付宝", null));
        server.on("/api/v2_payment/wechat_apply", payload -> withdraw(store, payload, "提现到微信", transfers));

        // What WeChat tells the merchant's server once the user has confirmed a transfer's receipt.
        server.on("/api/v2_payment/wechat_notify", payload -> {
            Store.User user = transfers.remove(text(payload, "package_info"));
            if (user == null) return reply(0, "转账不存在或已确认", null);
            synchronized (user) {
                for (JsonObject entry : user.log) {
                    if (text(entry, "package_info").equals(text(payload, "package_info"))) entry.addProperty("state", "SUCCESS");
                }
            }
            return reply(1, "ok", null);
        });

        server.on("/api/v2_collect_login/money_log", payload -> {
            Store.User user = store.caller(payload);
            if (user == null) return reply(0, "登录已失效，请重新登录", null);
            List<JsonObject> rows = new ArrayList<>();
            BigDecimal balance = BigDecimal.ZERO;
            synchronized (user) {
                for (JsonObject entry : user.log) {
                    BigDecimal money = new BigDecimal(entry.get("money").getAsString());
                    JsonObject row = new JsonObject();
                    row.addProperty("money", money.toPlainString());
                    row.addProperty("before", balance.toPlainString());
                    balance = balance.add(money);
                    row.addProperty("after", balance.toPlainString());
                    row.addProperty("memo", entry.get("title").getAsString());
                    row.addProperty("createtime", entry.get("create_time").getAsLong());
                    rows.add(0, row);
                }
            }
            JsonObject data = new JsonObject();
            data.add("list", page(rows, text(payload, "page"), "data"));
            return reply(1, "ok", data);
        });

        server.on("/api/v2_collect_login/today_records", payload -> {
            Store.User user = store.caller(payload);
            if (user == null) return reply(0, "登录已失效，请重新登录", null);
            List<JsonObject> items = new ArrayList<>();
            synchronized (user) {
                for (int i = 0; i < user.log.size(); i++) {
                    JsonObject entry = user.log.get(i);
                    BigDecimal amount = new BigDecimal(entry.get("money").getAsString());
                    if (amount.signum() < 0 || !isToday(entry)) continue;
                    String type = entry.get("type").getAsString();
                    JsonObject item = new JsonObject();
                    item.addProperty("event_id", entry.has("event_id")
                            ? entry.get("event_id").getAsString() : user.id + "-" + i);
                    item.addProperty("position", entry.get("title").getAsString());
                    item.addProperty("kind", isAd(type) ? "ad" : type);
                    item.addProperty("type", type);
                    item.addProperty("amount", amount);
                    item.addProperty("time", entry.get("create_time").getAsLong());
                    items.add(0, item);
                }
            }
            JsonObject data = page(items, text(payload, "page"), "items");
            data.addProperty("total", user.earnedOn(LocalDate.now()));
            return reply(1, "ok", data);
        });

        server.on("/api/v2_collect_login/check_num", payload -> {
            JsonObject data = new JsonObject();
            data.addProperty("commission_sharing_ratio", Store.COMMISSION_SHARING_RATIO.toPlainString());
            data.addProperty("second_commission_rate", Store.SECOND_COMMISSION_RATE.toPlainString());
            if (text(payload, "user_id").isEmpty()) return reply(1, "ok", data);
            Store.User user = store.caller(payload);
            if (user == null) return reply(0, "登录已失效，请重新登录", null);
            BigDecimal withdrawn = BigDecimal.ZERO;
            synchronized (user) {
                for (JsonObject entry : user.log) {
                    if ("withdraw".equals(entry.get("type").getAsString())) {
                        withdrawn = withdrawn.subtract(new BigDecimal(entry.get("money").getAsString()));
                    }
                }
            }
            data.addProperty("total_withdraw", withdrawn.toPlainString());
            data.addProperty("is_vpn", 1);
            data.addProperty("is_check", 1);
            data.addProperty("sharing_ratio", Store.SHARING_RATIO);
            withdrawConfig(data);
            data.addProperty("jl_max", Store.AD_CAPS.get("1"));
            data.addProperty("cp_max", Store.AD_CAPS.get("3"));
            data.addProperty("hf_max", Store.AD_CAPS.get("4"));
            data.addProperty("ys_max", Store.AD_CAPS.get("5"));
            data.addProperty("countdown_time", 10);
            data.addProperty("countdown_hf_time", 10);
            return reply(1, "ok", data);
        });

        server.on("/api/v2_perk/config", payload -> {
            JsonObject data = new JsonObject();
            data.addProperty("activity_perk_enabled", true);
            dailyBagConfig(data);
            return reply(1, "ok", data);
        });

        server.on("/api/v2_perk/daily_bag", payload -> {
            JsonObject data = new JsonObject();
            dailyBagConfig(data);
            Store.User user = store.caller(payload);
            if (user == null && !text(payload, "user_id").isEmpty()) return reply(0, "登录已失效，请重新登录", null);
            if (user == null) {
                data.addProperty("claimed", false);
                data.addProperty("watched", 0);
                return reply(1, "ok", data);
            }
            synchronized (user) {
                int watched = 0;
                String reward = "";
                for (JsonObject entry : user.log) {
                    if (!isToday(entry)) continue;
                    String type = entry.get("type").getAsString();
                    if (isAd(type) && !"2".equals(type)) watched++;
                    if ("perk".equals(type)) reward = entry.get("money").getAsString();
                }
                if ("1".equals(text(payload, "claim"))) {
                    if (!reward.isEmpty()) return reply(0, "今日福袋已领取，明天再来", null);
                    if (watched < DAILY_BAG_ADS) {
                        return reply(0, "今日还需观看" + (DAILY_BAG_ADS - watched) + "条广告才能开奖", null);
                    }
                    BigDecimal prize = DAILY_BAG_MIN.add(DAILY_BAG_MAX.subtract(DAILY_BAG_MIN)
                            .multiply(BigDecimal.valueOf(ThreadLocalRandom.current().nextDouble())))
                            .setScale(2, RoundingMode.DOWN);
                    user.credit(prize, "perk", "每日福袋");
                    reward = prize.toPlainString();
                }
                data.addProperty("claimed", !reward.isEmpty());
                data.addProperty("watched", watched);
                data.addProperty("reward", reward);
            }
            return reply(1, "ok", data);
        });
    }

    /**
     * Debits a withdrawal of `money` cents if the tier allows it today and the balance covers it:
     * paid at once, or, given transfers, kept there as a WeChat transfer waiting for the user.
     */
    private static JsonObject withdraw(Store store, JsonObject payload, String memo, Map<String, Store.User> transfers) {
        Store.User user = store.caller(payload);
        if (user == null) return reply(0, "登录已失效，请重新登录", null);
        int cents;
        try {
            cents = Integer.parseInt(text(payload, "money"));
        } catch (NumberFormatException e) {
            return reply(0, "提现金额无效", null);
        }
        synchronized (user) {
            JsonObject used = withdrawCounts(user, false);
            for (int i = 0; i < WITHDRAW_MONEY.length; i++) {
                int tier = new BigDecimal(WITHDRAW_MONEY[i]).movePointRight(2).intValue();
                int count = used.has(String.valueOf(tier)) ? used.get(String.valueOf(tier)).getAsInt() : 0;
                if (tier != cents) {
                    if (count < WITHDRAW_NUM[i]) return reply(0, "请先完成前一档金额的提现次数", null);
                    continue;
                }
                if (count >= WITHDRAW_NUM[i]) return reply(0, "今日该金额提现次数已用完", null);
                BigDecimal amount = BigDecimal.valueOf(cents).movePointLeft(2);
                if (user.money.compareTo(amount) < 0) {
                    return reply(0, "余额不足，当前可提现 " + user.money.setScale(2, RoundingMode.DOWN) + " 元", null);
                }
                user.credit(amount.negate(), "withdraw", memo);
                JsonObject data = new JsonObject();
                if (transfers == null) {
                    data.addProperty("state", "SUCCESS");
                    return reply(1, "提现成功", data);
                }
                String packageInfo = "transfer-" + UUID.randomUUID();
                JsonObject entry = user.log.get(user.log.size() - 1);
                entry.addProperty("state", "WAIT_USER_CONFIRM");
                entry.addProperty("package_info", packageInfo);
                transfers.put(packageInfo, user);
                data.addProperty("state", "WAIT_USER_CONFIRM");
                data.addProperty("package_info", packageInfo);
                return reply(1, "提现申请已提交", data);
            }
        }
        return reply(0, "提现金额无效", null);
    }

    /** The wallet as todayMoney sends it: the user's data with balance, tiers and today's counts. */
    private static JsonObject wallet(Store.User user) {
        synchronized (user) {
            JsonObject data = Accounts.userData(user);
            data.addProperty("withdrawable_money", user.money.toPlainString());
            String waiting = "";
            for (JsonObject entry : user.log) {
                if ("WAIT_USER_CONFIRM".equals(text(entry, "state"))) waiting = text(entry, "package_info");
            }
            data.addProperty("withdraw_pending", !waiting.isEmpty());
            if (!waiting.isEmpty()) {
                JsonObject pending = new JsonObject();
                pending.addProperty("state", "WAIT_USER_CONFIRM");
                pending.addProperty("wechat_package_info", waiting);
                data.add("pending_withdraw", pending);
            }
            data.addProperty("instant_enabled", true);
            data.addProperty("estimate_available", true);
            withdrawConfig(data);
            data.add("withdraw_counts", withdrawCounts(user, false));
            data.add("withdraw_success_counts", withdrawCounts(user, true));
            return data;
        }
    }

    /** Today's withdrawals by amount in cents, all or only the completed (not waiting for the user). */
    private static JsonObject withdrawCounts(Store.User user, boolean completed) {
        JsonObject counts = new JsonObject();
        for (JsonObject entry : user.log) {
            if (!"withdraw".equals(entry.get("type").getAsString()) || !isToday(entry)) continue;
            if (completed && "WAIT_USER_CONFIRM".equals(text(entry, "state"))) continue;
            String cents = String.valueOf(new BigDecimal(entry.get("money").getAsString()).negate()
                    .movePointRight(2).intValue());
            counts.addProperty(cents, (counts.has(cents) ? counts.get(cents).getAsInt() : 0) + 1);
        }
        return counts;
    }

    private static void withdrawConfig(JsonObject data) {
        JsonArray money = new JsonArray();
        JsonArray num = new JsonArray();
        for (int i = 0; i < WITHDRAW_MONEY.length; i++) {
            money.add(WITHDRAW_MONEY[i]);
            num.add(WITHDRAW_NUM[i]);
        }
        data.add("withdraw_money", money);
        data.add("withdraw_num", num);
    }

    static void dailyBagConfig(JsonObject data) {
        data.addProperty("daily_bag_enabled", true);
        data.addProperty("daily_bag_min_money", DAILY_BAG_MIN.toPlainString());
        data.addProperty("daily_bag_max_money", DAILY_BAG_MAX.toPlainString());
        data.addProperty("daily_bag_ad_count", DAILY_BAG_ADS);
    }

    /** Ad rewards are logged under the ad's type code, "1" to "5". */
    private static boolean isAd(String type) {
        return type.length() == 1 && Character.isDigit(type.charAt(0));
    }

    private static boolean isToday(JsonObject entry) {
        return Instant.ofEpochSecond(entry.get("create_time").getAsLong())
                .atZone(ZoneId.systemDefault()).toLocalDate().equals(LocalDate.now());
    }

    /** One page (1 if not given) of rows, newest first, under `name`, with has_more. */
    private static JsonObject page(List<JsonObject> rows, String page, String name) {
        int number = page.isEmpty() ? 1 : Math.max(1, Integer.parseInt(page));
        int from = Math.min(rows.size(), (number - 1) * PAGE_SIZE);
        int to = Math.min(rows.size(), from + PAGE_SIZE);
        JsonObject result = new JsonObject();
        result.add(name, Store.array(rows.subList(from, to)));
        result.addProperty("has_more", to < rows.size());
        return result;
    }
}
