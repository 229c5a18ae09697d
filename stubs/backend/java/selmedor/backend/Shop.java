// Part of the replacement backend that stands in for the app's server, which can't be had:
// the shop's in-memory state (loaded from data.json) and every encrypted endpoint of api.md.
// Money is integer cents, times epoch seconds; code 0 = success, 10000 = no (more) data,
// 1 = refused, 401 = user_id/token don't match.
package selmedor.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class Shop {
    static final Gson GSON = new Gson();
    static final int OK = 0, FAIL = 1, AUTH = 401, NO_DATA = 10000;
    /** Answer fields that name an image: a bare name is a file in img/, a "/..." path one of ours. */
    static final Set<String> IMAGE_KEYS = new HashSet<>(Arrays.asList("cover", "banner", "detail", "goods_img", "real_img", "img"));
    static final Set<String> PATHS = new HashSet<>(Arrays.asList(
            "/api/v1/login", "/api/v1/sendSms", "/api/v1/register", "/api/v1/resetPassword", "/api/v3/changeUserImg",
            "/api/v3/appUpdate", "/api/v3/getConfig", "/api/v3/getAdvert", "/api/v3/getMassageList",
            "/api/v3/getGoodsListV3", "/api/v3/getGuessGoodsListV3", "/api/v3/getUpGoodsListV3",
            "/api/v3/getTeamGoodsListV3", "/api/v3/getBiddingGoodsListV3", "/api/v3/goodsCart", "/api/v3/userAddress",
            "/api/v3/getArea", "/api/v1/createOrder", "/api/v1/wechatApp", "/api/v1/aliPayApp", "/api/v3/getOrderListV3",
            "/api/v1/closeOrder", "/api/v3/setOrderAllowDelivery", "/api/v3/setOrderDelivery", "/api/v3/delOrder",
            "/api/v3/checkOrderLogistics", "/api/v3/commentTools", "/api/v3/getTeamGoodsRebate",
            "/api/v3/setTeamGoodsRebate", "/api/v3/getPendingTeamOrder", "/api/v3/setPendingTeamOrder",
            "/api/v1/getTeamsList", "/api/v1/getMoneyLog", "/api/v3/setWithdraw", "/api/v3/getImList"));

    private final SecureRandom rnd = new SecureRandom();
    private final JsonObject config, adverts;
    private JsonObject version;
    private final JsonArray marquee, areas, goods, teamGoods, biddingGoods, accounts, addresses, groups, orders,
            comments, moneyLog, messages, withdrawals = new JsonArray();
    /** user id -> cart rows {goods_id, number}. */
    private final Map<Integer, JsonArray> carts = new HashMap<>();
    /** phone -> {code, type} of the last SMS sent to it. */
    private final Map<String, String[]> sms = new HashMap<>();
    /** sn given to setTeamGoodsRebate -> {user_id, team_id, group_id}, until createOrder uses it. */
    private final Map<String, JsonObject> seats = new HashMap<>();

    public Shop(String json) {
        JsonObject d = GSON.fromJson(json, JsonObject.class);
        resolveTimes(d, now());
        config = d.getAsJsonObject("config");
        version = d.getAsJsonObject("version");
        marquee = d.getAsJsonArray("marquee");
        adverts = d.getAsJsonObject("adverts");
        areas = d.getAsJsonArray("areas");
        goods = d.getAsJsonArray("goods");
        teamGoods = d.getAsJsonArray("team_goods");
        biddingGoods = d.getAsJsonArray("bidding_goods");
        accounts = d.getAsJsonArray("accounts");
        addresses = d.getAsJsonArray("addresses");
        groups = d.getAsJsonArray("groups");
        orders = d.getAsJsonArray("orders");
        comments = d.getAsJsonArray("comments");
        moneyLog = d.getAsJsonArray("money_log");
        messages = d.getAsJsonArray("messages");
        for (JsonElement a : accounts) if (!a.getAsJsonObject().has("token")) a.getAsJsonObject().addProperty("token", newToken());
        // The list enables bidding from `created`, the detail from `start_time`: keep them equal.
        for (JsonElement b : biddingGoods) if (!b.getAsJsonObject().has("created")) b.getAsJsonObject().add("created", b.getAsJsonObject().get("start_time"));
        for (JsonElement p : areas) fixSon(p.getAsJsonObject(), 2);
        for (int k = 0; k < messages.size(); k++) messages.get(k).getAsJsonObject().addProperty("id", k + 1);
        for (JsonElement e : orders) {
            JsonObject o = e.getAsJsonObject();
            if (!o.has("logistics")) o.add("logistics", new JsonArray());
            if (!o.has("pending")) o.addProperty("pending", 0);
            if (!o.has("allow_delivery")) o.addProperty("allow_delivery", i(o, "user_allow_delivery", 1));
            if (i(o, "type", 0) == 3 && !o.has("group_id"))
                for (JsonElement g : groups) if (memberIndex(g.getAsJsonObject(), s(o, "sn")) >= 0) o.addProperty("group_id", i(g.getAsJsonObject(), "id", 0));
        }
    }

    /** "x@rel": seconds relative to load time -> "x": epoch seconds ("time@rel" -> a date text). */
    private static void resolveTimes(JsonElement e, long now) {
        if (e.isJsonArray()) for (JsonElement c : e.getAsJsonArray()) resolveTimes(c, now);
        if (!e.isJsonObject()) return;
        JsonObject o = e.getAsJsonObject();
        for (String k : new ArrayList<>(o.keySet())) {
            if (k.endsWith("@rel")) {
                long t = now + o.remove(k).getAsLong();
                String key = k.substring(0, k.length() - 4);
                if (key.equals("time")) o.addProperty(key, dateText(t));
                else o.addProperty(key, t);
            } else resolveTimes(o.get(k), now);
        }
    }

    /** `son` is iterated without a null check by the area pickers: always an array. */
    private static void fixSon(JsonObject node, int depth) {
        if (!node.has("son") || !node.get("son").isJsonArray()) node.add("son", new JsonArray());
        if (depth > 0) for (JsonElement c : node.getAsJsonArray("son")) fixSon(c.getAsJsonObject(), depth - 1);
    }

    static boolean handles(String path) { return PATHS.contains(path); }

    // ---------------------------------------------------------------- dispatch

    public synchronized JsonElement call(String path, JsonObject q) {
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "login": return login(q);
            case "sendSms": return sendSms(q);
            case "register": return register(q);
            case "resetPassword": return resetPassword(q);
            case "changeUserImg": return changeUserImg(q);
            case "appUpdate": return ok(copy(version));
            case "getConfig": return config.has(s(q, "key")) ? ok(config.get(s(q, "key"))) : err(FAIL);
            case "getAdvert": {
                JsonArray list = adverts.has(s(q, "type")) ? adverts.getAsJsonArray(s(q, "type")) : new JsonArray();
                return list.size() > 0 ? ok(copy(list)) : err(FAIL);
            }
            case "getMassageList": return page(marquee, q);
            case "getGoodsListV3": {
                int id = i(q, "goods_id", 0);
                if (id > 0) return page(filter(goods, g -> i(g, "id", 0) == id && !"up".equals(s(g, "kind"))), q);
                return page(filter(goods, g -> "mall".equals(s(g, "kind"))), q);
            }
            case "getGuessGoodsListV3": return page(filter(goods, g -> "guess".equals(s(g, "kind"))), q);
            case "getUpGoodsListV3": return page(filter(goods, g -> "up".equals(s(g, "kind"))), q);
            case "getTeamGoodsListV3": return page(filter(teamGoods, g -> true), q);
            case "getBiddingGoodsListV3": {
                // is_start 1: running (start_time reached); 0: upcoming; absent: all.
                int st = i(q, "is_start", -1);
                long now = now();
                return page(filter(biddingGoods, g -> st < 0 || (st == 1) == (g.get("start_time").getAsLong() <= now)), q);
            }
            case "goodsCart": return goodsCart(q);
            case "userAddress": return userAddress(q);
            case "getArea": return ok(copy(areas));
            case "createOrder": return createOrder(q);
            case "wechatApp": return wechatApp(q);
            case "aliPayApp": return aliPayApp(q);
            case "getOrderListV3": return orderList(q);
            case "closeOrder": case "setOrderAllowDelivery": case "setOrderDelivery": case "delOrder":
                return orderAction(path.substring(path.lastIndexOf('/') + 1), q);
            case "checkOrderLogistics": return logistics(q);
            case "commentTools": return "set".equals(s(q, "event")) ? addComment(q) : commentList(q);
            case "getTeamGoodsRebate": return groupList(q);
            case "setTeamGoodsRebate": return joinGroup(q);
            case "getPendingTeamOrder": return pendingOrders(q);
            case "setPendingTeamOrder": return settlePending(q);
            case "getTeamsList": return teamList(q);
            case "getMoneyLog": return moneyLogList(q);
            case "setWithdraw": return withdraw(q);
            case "getImList": {
                JsonObject u = user(q);
                if (u == null) return err(AUTH);
                return page(sortNewest(filter(messages, m -> i(m, "user_id", 0) == id(u))), q);
            }
            default: return err(404);
        }
    }

    // ---------------------------------------------------------------- account

    private JsonElement login(JsonObject q) {
        JsonObject a = find(accounts, x -> s(x, "mobile").equals(s(q, "mobile")));
        if (a == null || s(q, "password").isEmpty() || !s(a, "password").equals(s(q, "password"))) return err(FAIL);
        JsonObject d = new JsonObject();
        for (String k : new String[]{"token", "id", "name", "real_img", "created", "invite", "type", "is_new", "mobile",
                "money_total", "money_expend", "money_remain", "is_offline_admin", "area_order_award"})
            d.add(k, a.get(k));
        int team = filter(accounts, x -> i(x, "parent_id", 0) == id(a)).size();
        d.addProperty("team_count", team);
        d.addProperty("up_remain_count", Math.max(0, 10 - team)); // 10 direct members make an agent
        a.addProperty("is_new", 0); // is_new is 1 on the first login only
        return ok(d);
    }

    private JsonElement sendSms(JsonObject q) {
        String mobile = s(q, "mobile"), type = s(q, "type");
        boolean known = find(accounts, x -> s(x, "mobile").equals(mobile)) != null;
        if (!mobile.matches("1\\d{10}")) return err(FAIL);
        if (type.equals("register") ? known : !(type.equals("reset") && known)) return err(FAIL);
        String code = String.format("%06d", rnd.nextInt(1000000));
        sms.put(mobile, new String[]{code, type});
        System.out.println("SMS to " + mobile + ": " + code);
        return ok();
    }

    /** True (and the code used up) when code is the last one sent to mobile for this type. */
    private boolean useSms(String mobile, String type, String code) {
        String[] c = sms.get(mobile);
        if (c == null || !c[1].equals(type) || !c[0].equals(code)) return false;
        sms.remove(mobile);
        return true;
    }

    synchronized String lastSmsCode(String phone) {
        String[] c = sms.get(phone);
        return c == null ? null : c[0];
    }

    private JsonElement register(JsonObject q) {
        String mobile = s(q, "mobile"), password = s(q, "password");
        JsonObject parent = find(accounts, x -> s(x, "invite").equalsIgnoreCase(s(q, "invite").trim()));
        if (!mobile.matches("1\\d{10}") || password.length() < 6 || parent == null || s(q, "invite").trim().isEmpty()
                || find(accounts, x -> s(x, "mobile").equals(mobile)) != null) return err(FAIL);
        if (!useSms(mobile, "register", s(q, "code"))) return err(FAIL);
        JsonObject a = new JsonObject();
        a.addProperty("id", nextId(accounts));
        a.addProperty("mobile", mobile);
        a.addProperty("password", password);
        a.addProperty("name", s(q, "name").isEmpty() ? mobile : s(q, "name"));
        a.addProperty("real_img", "grey.png");
        String invite;
        do { invite = randomText("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6); } while (findInvite(invite));
        a.addProperty("invite", invite);
        a.addProperty("type", 4); // 1 会员, 2 代理, 3 运营, 4 用户
        a.addProperty("is_new", 1);
        a.addProperty("parent_id", id(parent));
        for (String k : new String[]{"money_total", "money_expend", "money_remain", "is_offline_admin", "area_order_award"}) a.addProperty(k, 0);
        a.addProperty("created", now());
        a.addProperty("token", newToken());
        for (String k : new String[]{"province", "city", "area", "province_code", "city_code", "area_code", "address"}) a.addProperty(k, s(q, k));
        accounts.add(a);
        message(id(a), "欢迎加入 Selmedor 商城！");
        message(id(parent), "新成员 " + s(a, "name") + " 通过您的邀请码注册加入团队。");
        return ok();
    }

    private boolean findInvite(String code) { return find(accounts, x -> s(x, "invite").equalsIgnoreCase(code)) != null; }

    private JsonElement resetPassword(JsonObject q) {
        JsonObject a = find(accounts, x -> s(x, "mobile").equals(s(q, "mobile")));
        if (a == null || s(q, "password").length() < 6 || !useSms(s(q, "mobile"), "reset", s(q, "code"))) return err(FAIL);
        a.addProperty("password", s(q, "password"));
        return ok();
    }

    private JsonElement changeUserImg(JsonObject q) {
        JsonObject u = user(q);
        if (u == null) return err(AUTH);
        if (s(q, "img").isEmpty()) return err(FAIL);
        u.addProperty("real_img", s(q, "img"));
        return ok();
    }

    // ---------------------------------------------------------------- cart and addresses

    private JsonElement goodsCart(JsonObject q) {
        JsonObject u = user(q);
        if (u == null) return err(AUTH);
        JsonArray cart = carts.computeIfAbsent(id(u), k -> new JsonArray());
        int gid = i(q, "goods_id", 0);
        JsonObject row = find(cart, r -> i(r, "goods_id", 0) == gid);
        switch (s(q, "type")) {
            case "get": {
                JsonArray out = new JsonArray();
                for (JsonElement e : cart) {
                    JsonObject r = e.getAsJsonObject(), g = byId(goods, i(r, "goods_id", 0));
                    JsonObject o = new JsonObject();
                    o.add("goods_id", r.get("goods_id"));
                    o.add("number", r.get("number"));
                    o.add("goods_name", g.get("goods_name"));
                    o.add("cover", g.get("cover"));
                    o.addProperty("shop_price", price(g));
                    o.add("market_price", g.get("market_price"));
                    out.add(o);
                }
                return page(out, q);
            }
            case "set": {
                // Rule: when the goods is already in the cart, "set" replaces its number (the cart
                // screen's +/- sends the new absolute number); when it isn't, it adds the row.
                int n = i(q, "number", 0);
                if (byId(goods, gid) == null || n < 1 || n > 9999) return err(FAIL);
                if (row == null) {
                    row = new JsonObject();
                    row.addProperty("goods_id", gid);
                    cart.add(row);
                }
                row.addProperty("number", n);
                return ok();
            }
            case "del":
                if (row == null) return err(FAIL);
                cart.remove(row);
                return ok();
            default: return err(FAIL);
        }
    }

    private JsonElement userAddress(JsonObject q) {
        JsonObject u = user(q);
        if (u == null) return err(AUTH);
        JsonArray mine = filter(addresses, a -> i(a, "user_id", 0) == id(u));
        JsonObject a = find(mine, x -> i(x, "id", 0) == i(q, "id", 0));
        switch (s(q, "type")) {
            case "get": {
                // Default first.
                JsonArray out = new JsonArray();
                for (int pass = 1; pass >= 0; pass--)
                    for (JsonElement e : mine)
                        if (i(e.getAsJsonObject(), "is_default", 0) == pass) out.add(copy(e));
                return out.size() > 0 ? ok(out) : err(NO_DATA);
            }
            case "set": {
                if (s(q, "user_name").trim().isEmpty() || s(q, "mobile").trim().isEmpty() || s(q, "address").trim().isEmpty()) return err(FAIL);
                if (q.has("id") && i(q, "id", 0) > 0 && a == null) return err(FAIL);
                if (a == null) {
                    a = new JsonObject();
                    a.addProperty("id", nextId(addresses));
                    a.addProperty("user_id", id(u));
                    a.addProperty("is_default", 0);
                    addresses.add(a);
                    mine.add(a);
                }
                for (String k : new String[]{"user_name", "mobile", "province", "city", "area", "address"}) a.addProperty(k, s(q, k));
                for (String k : new String[]{"province_code", "city_code", "area_code"}) a.addProperty(k, i(q, k, 0));
                if (i(q, "is_default", 0) == 1 || find(mine, x -> i(x, "is_default", 0) == 1) == null) makeDefault(mine, a);
                else a.addProperty("is_default", 0);
                return ok();
            }
            case "default":
                if (a == null) return err(FAIL);
                makeDefault(mine, a);
                return ok();
            case "del":
                if (a == null) return err(FAIL);
                addresses.remove(a);
                mine.remove(a);
                if (i(a, "is_default", 0) == 1 && mine.size() > 0) makeDefault(mine, mine.get(0).getAsJsonObject());
                return ok();
            default: return err(FAIL);
        }
    }

    private static void makeDefault(JsonArray mine, JsonObject a) {
        for (JsonElement e : mine) e.getAsJsonObject().addProperty("is_default", 0);
        a.addProperty("is_default", 1);
    }

    // ---------------------------------------------------------------- orders and payment

    private JsonElement createOrder(JsonObject q) {
        JsonObject u = user(q);
        if (u == null) return err(AUTH);
        int type = i(q, "type", 0);
        String sn = s(q, "sn");
        JsonArray lines = q.has("goods") && q.get("goods").isJsonArray() ? q.getAsJsonArray("goods") : new JsonArray();
        if (sn.isEmpty() || find(orders, o -> s(o, "sn").equals(sn)) != null || lines.size() == 0) return err(FAIL);
        if (s(q, "user_name").trim().isEmpty() || s(q, "user_phone").trim().isEmpty() || s(q, "address").trim().isEmpty()) return err(FAIL);
        JsonArray details = new JsonArray();
        long total = 0, sent = i(lines.get(0).getAsJsonObject(), "price", -1); // every line carries the order total
        int amount, bid = 0, groupId = 0;
        JsonObject seat = null;
        if (type == 1 || type == 2) {
            for (JsonElement e : lines) {
                JsonObject l = e.getAsJsonObject(), g = byId(goods, i(l, "id", 0));
                int n = i(l, "number", 0);
                // type 1 (goods / cart) takes any goods, a promote goods put in the cart too;
                // type 2 (promote) only promote goods. The line's type says which comments it joins.
                if (g == null || n < 1 || (type == 2 && !"up".equals(s(g, "kind")))) return err(FAIL);
                details.add(detail(g, price(g), n, "up".equals(s(g, "kind")) ? 2 : 1));
                total += (long) price(g) * n;
            }
            if (sent != total) return err(FAIL);
            amount = (int) total;
        } else if (type == 3) {
            // sn comes from setTeamGoodsRebate, which took the seat in the group.
            seat = seats.get(sn);
            JsonObject tg = byId(teamGoods, i(lines.get(0).getAsJsonObject(), "id", 0));
            if (seat == null || i(seat, "user_id", 0) != id(u) || tg == null || id(tg) != i(seat, "team_id", 0)) return err(FAIL);
            amount = i(tg, "team_price", 0);
            if (sent != amount) return err(FAIL);
            details.add(detail(tg, amount, 1, 3));
            groupId = i(seat, "group_id", 0);
        } else if (type == 5) {
            // Bidding deposit: total = spot price + bid (a whole number of range steps);
            // the order's amount is total × pledge_ratio %.
            JsonObject bg = byId(biddingGoods, i(lines.get(0).getAsJsonObject(), "id", 0));
            if (bg == null || bg.get("start_time").getAsLong() > now()) return err(FAIL);
            int spot = i(bg, "spot_price", 0), range = i(bg, "range_price", 1);
            bid = (int) sent - spot;
            if (bid <= 0 || (range > 0 && bid % range != 0)) return err(FAIL);
            amount = (int) (sent * i(bg, "pledge_ratio", 100) / 100);
            details.add(detail(bg, spot, 1, 5));
            bg.addProperty("people_number", i(bg, "people_number", 0) + 1);
        } else return err(FAIL);
        JsonObject o = new JsonObject();
        o.addProperty("id", nextId(orders));
        o.addProperty("user_id", id(u));
        o.addProperty("sn", sn);
        o.addProperty("type", type);
        o.addProperty("order_status", 1);
        o.addProperty("status", 1);
        o.addProperty("pay_type", 0);
        int allow = type == 1 ? i(q, "allow_delivery", 1) : 1;
        o.addProperty("allow_delivery", allow);
        o.addProperty("user_allow_delivery", allow);
        o.addProperty("order_amount", amount);
        o.addProperty("pay_amount", amount);
        if (type == 5) o.addProperty("bid_money", bid);
        if (type == 3) o.addProperty("group_id", groupId);
        o.addProperty("is_rebate", i(q, "is_rebate", 0));
        for (String k : new String[]{"user_name", "user_phone", "province", "city", "area", "address", "remark"}) o.addProperty(k, s(q, k));
        for (String k : new String[]{"province_code", "city_code", "area_code"}) o.addProperty(k, i(q, k, 0));
        o.addProperty("logistics_sn", "");
        o.addProperty("logistics_code", "");
        o.addProperty("send_time", 0);
        o.addProperty("created", now());
        o.add("logistics", new JsonArray());
        o.addProperty("pending", 0);
        for (int k = 0; k < details.size(); k++) {
            details.get(k).getAsJsonObject().addProperty("sn", sn);
            details.get(k).getAsJsonObject().addProperty("son_sn", sn + "-" + (k + 1));
        }
        o.add("details", details);
        orders.add(o);
        if (seat != null) seats.remove(sn);
        if (type == 1) { // ordered goods leave the cart
            JsonArray cart = carts.computeIfAbsent(id(u), k -> new JsonArray());
            for (JsonElement d : details) {
                JsonObject r = find(cart, x -> i(x, "goods_id", 0) == i(d.getAsJsonObject(), "goods_id", 0));
                if (r != null) cart.remove(r);
            }
        }
        return ok();
    }

    private static JsonObject detail(JsonObject g, int unit, int n, int type) {
        JsonObject d = new JsonObject();
        d.add("goods_id", g.get("id"));
        d.add("goods_img", g.get("cover"));
        d.add("goods_name", g.get("goods_name"));
        d.addProperty("goods_price", unit);
        d.addProperty("goods_num", n);
        d.addProperty("is_comment", 0);
        d.addProperty("type", type);
        return d;
    }

    private JsonObject unpaidOrder(JsonObject q) {
        JsonObject u = user(q);
        return u == null ? null : find(orders, o -> i(o, "user_id", 0) == id(u) && s(o, "sn").equals(s(q, "sn")) && i(o, "order_status", 0) == 1);
    }

    /** WxBean fields at the top level (no data envelope), for an unpaid order of the user. */
    private JsonElement wechatApp(JsonObject q) {
        JsonObject o = unpaidOrder(q);
        if (o == null) return err(FAIL);
        JsonObject w = new JsonObject();
        w.addProperty("code", 0);
        w.addProperty("appid", "wx5e1ec7c0de000000");
        w.addProperty("partnerid", "1900000109");
        // WeChat Pay issues the prepayid from its unified-order API. Here it is built locally from
        // the current epoch seconds and 16 random hex digits, and no call to WeChat is made.
        w.addProperty("prepayid", "wx" + now() + randomText("0123456789abcdef", 16));
        w.addProperty("noncestr", randomText("0123456789abcdefghijklmnopqrstuvwxyz", 32));
        w.addProperty("timestamp", String.valueOf(now()));
        w.addProperty("sign", md5("appid=" + s(w, "appid") + "&noncestr=" + s(w, "noncestr") + "&package=Sign=WXPay&partnerid="
                + s(w, "partnerid") + "&prepayid=" + s(w, "prepayid") + "&timestamp=" + s(w, "timestamp") + "&key=S3lm3d0rWxMerchantKey").toUpperCase());
        return w;
    }

    /** RAW Alipay order string for an unpaid order of the user. */
    private JsonElement aliPayApp(JsonObject q) {
        JsonObject o = unpaidOrder(q);
        if (o == null) return err(FAIL);
        JsonObject biz = new JsonObject();
        biz.addProperty("out_trade_no", s(o, "sn"));
        biz.addProperty("total_amount", String.format("%.2f", i(o, "pay_amount", 0) / 100.0));
        biz.addProperty("subject", s(o.getAsJsonArray("details").get(0).getAsJsonObject(), "goods_name"));
        biz.addProperty("product_code", "QUICK_MSECURITY_PAY");
        String p = "app_id=2021000000000000&biz_content=" + enc(biz.toString()) + "&charset=utf-8&method=alipay.trade.app.pay"
                + "&notify_url=" + enc("https://api.shop.example/api/v1/aliNotify") + "&sign_type=RSA2&timestamp="
                + enc(dateText(now())) + "&version=1.0";
        // The parameter string says sign_type=RSA2, and Alipay's RSA2 sign is an RSA signature
        // over SHA-256 made with the merchant's private key. This stub's sign is instead the
        // Base64 of the lowercase MD5 hex digest of that string, URL-encoded, and the parameters
        // are not sorted or signed with any key.
        return new JsonPrimitive(p + "&sign=" + enc(java.util.Base64.getEncoder().encodeToString(md5(p).getBytes(StandardCharsets.UTF_8))));
    }

    private JsonElement orderList(JsonObject q) {
        JsonObject u = user(q);
        if (u == null) return err(AUTH);
        int st = i(q, "order_status", 0); // 0 all, else that order_status (1 to pay, 2 to ship, 3 to receive, 5 done)
        return page(sortNewest(filter(orders, o -> i(o, "user_id", 0) == id(u) && (st == 0 || i(o, "order_status", 0) == st))), q);
    }

    private JsonElement orderAction(String action, JsonObject q) {
        JsonObject u = user(q);
        if (u == null) return err(AUTH);
        JsonObject o = find(orders, x -> i(x, "user_id", 0) == id(u) && s(x, "sn").equals(s(q, "sn")));
        if (o == null) return err(FAIL);
        int st = i(o, "order_status", 0);
        switch (action) {
            case "closeOrder": // cancel an unpaid order; a group order gives its seat back
                if (st != 1) return err(FAIL);
                o.addProperty("order_status", 9);
                JsonObject g = byId(groups, i(o, "group_id", 0));
                if (g != null) {
                    int idx = memberIndex(g, s(o, "sn"));
                    if (idx >= 0) g.getAsJsonArray("members").remove(idx);
                    if (g.getAsJsonArray("members").size() == 0) groups.remove(g);
                }
                return ok();
            case "setOrderAllowDelivery": // the user asks for a deferred order to be shipped
                if (st != 2 || i(o, "user_allow_delivery", 1) != 0) return err(FAIL);
                o.addProperty("user_allow_delivery", 1);
                return ok();
            case "setOrderDelivery": // receipt confirmed
                if (st != 3) return err(FAIL);
                o.addProperty("order_status", 5);
                o.addProperty("receive_time", now());
                prepend(o, "logistics", step("【收货】已签收，签收人：本人"));
                return ok();
            default: // delOrder: done or cancelled orders only
                if (st != 5 && st != 9) return err(FAIL);
                orders.remove(o);
                return ok();
        }
    }

    private JsonElement logistics(JsonObject q) {
        JsonObject u = user(q);
        if (u == null) return err(AUTH);
        JsonObject o = find(orders, x -> i(x, "user_id", 0) == id(u) && s(x, "sn").equals(s(q, "sn")));
        if (o == null || s(o, "logistics_sn").isEmpty() || o.getAsJsonArray("logistics").size() == 0) return err(FAIL);
        JsonObject d = new JsonObject();
        d.add("com", o.get("logistics_code"));
        d.add("nu", o.get("logistics_sn"));
        d.add("data", copy(o.getAsJsonArray("logistics"))); // newest first
        return ok(d);
    }

    synchronized boolean markPaid(String sn, int payType) {
        JsonObject o = find(orders, x -> s(x, "sn").equals(sn) && i(x, "order_status", 0) == 1);
        if (o == null) return false;
        o.addProperty("order_status", 2);
        o.addProperty("pay_type", payType);
        o.addProperty("pay_time", now());
        // The inviter earns 10 % of what a direct member pays.
        JsonObject buyer = byId(accounts, i(o, "user_id", 0)), parent = buyer == null ? null : byId(accounts, i(buyer, "parent_id", 0));
        int earn = i(o, "pay_amount", 0) / 10;
        if (parent != null && earn > 0) {
            credit(parent, earn, true);
            JsonObject log = new JsonObject();
            log.addProperty("id", nextId(moneyLog));
            log.addProperty("in_u_id", id(buyer));
            log.addProperty("to_u_id", id(parent));
            log.addProperty("pay_status", 1);
            log.addProperty("money", earn);
            log.addProperty("created", now());
            JsonObject order = new JsonObject();
            JsonArray ds = new JsonArray();
            for (JsonElement e : o.getAsJsonArray("details")) {
                JsonObject d = new JsonObject();
                for (String k : new String[]{"goods_id", "goods_img", "goods_name", "goods_num", "goods_price"}) d.add(k, e.getAsJsonObject().get(k));
                ds.add(d);
            }
            order.add("details", ds);
            log.add("order", order);
            moneyLog.add(log);
            message(id(parent), "团队成员 " + s(buyer, "name") + " 下单，您获得收益 " + earn / 100.0 + " 元。");
        }
        JsonObject g = byId(groups, i(o, "group_id", 0));
        if (i(o, "type", 0) == 3 && g != null) checkGroupFull(g);
        return true;
    }

    synchronized void setNewestVersion(int versionCode, String url, boolean coerce) {
        version = new JsonObject();
        version.addProperty("versionCode", versionCode);
        version.addProperty("url", url);
        version.addProperty("is_coerce", coerce ? 1 : 0);
    }

    // ---------------------------------------------------------------- comments

    /** type and type_id filter when given; null/absent = any; type 0 (a product opened by id) = any type. */
    private JsonElement commentList(JsonObject q) {
        int type = i(q, "type", -1), typeId = i(q, "type_id", -1);
        JsonArray out = new JsonArray();
        for (JsonElement e : sortNewest(filter(comments, c -> (type < 1 || i(c, "type", 0) == type) && (typeId < 0 || i(c, "type_id", 0) == typeId)))) {
            JsonObject c = e.getAsJsonObject(), o = new JsonObject(), who = new JsonObject();
            for (String k : new String[]{"id", "type", "type_id", "content", "img", "score", "created"}) o.add(k, c.get(k));
            JsonObject a = byId(accounts, i(c, "user_id", 0));
            who.addProperty("name", a == null ? "用户" : s(a, "name"));
            who.addProperty("img", a == null ? "grey.png" : s(a, "real_img"));
            o.add("userInfo", who);
            out.add(o);
        }
        return page(out, q);
    }

    private JsonElement addComment(JsonObject q) {
        JsonObject u = user(q);
        if (u == null) return err(AUTH);
        JsonObject o = find(orders, x -> i(x, "user_id", 0) == id(u) && s(x, "sn").equals(s(q, "sn")) && i(x, "order_status", 0) == 5);
        if (o == null || s(q, "content").trim().isEmpty()) return err(FAIL);
        JsonObject d = find(o.getAsJsonArray("details"), x -> q.has("son_sn") && !q.get("son_sn").isJsonNull()
                ? s(x, "son_sn").equals(s(q, "son_sn")) : i(x, "goods_id", 0) == i(q, "type_id", 0));
        if (d == null || i(d, "is_comment", 0) != 0) return err(FAIL);
        JsonObject c = new JsonObject();
        c.addProperty("id", nextId(comments));
        c.addProperty("user_id", id(u));
        c.addProperty("type", i(d, "type", i(o, "type", 1)));
        c.addProperty("type_id", i(d, "goods_id", 0));
        c.addProperty("content", s(q, "content"));
        JsonArray img = new JsonArray();
        if (q.has("img") && q.get("img").isJsonArray())
            for (JsonElement e : q.getAsJsonArray("img")) if (e.isJsonPrimitive() && !e.getAsString().isEmpty()) img.add(e.getAsString());
        c.add("img", img);
        c.addProperty("score", s(q, "score").isEmpty() ? "5" : s(q, "score"));
        c.addProperty("created", now());
        c.addProperty("sn", s(o, "sn"));
        c.addProperty("son_sn", s(d, "son_sn"));
        comments.add(c);
        d.addProperty("is_comment", 1);
        return ok();
    }

    // ---------------------------------------------------------------- group buying

    private JsonElement groupList(JsonObject q) {
        JsonObject tg = byId(teamGoods, i(q, "id", 0));
        if (tg == null) return err(FAIL);
        JsonArray out = new JsonArray();
        for (JsonElement e : filter(groups, g -> i(g, "team_id", 0) == id(tg))) {
            JsonObject g = e.getAsJsonObject(), o = new JsonObject(), who = new JsonObject();
            o.add("id", g.get("id"));
            o.add("total", tg.get("total"));
            o.addProperty("team_count", g.getAsJsonArray("members").size());
            o.add("code", g.get("code"));
            JsonObject a = byId(accounts, i(g, "starter", 0));
            who.addProperty("name", a == null ? "用户" : s(a, "name"));
            o.add("userinfo", who);
            out.add(o);
        }
        return out.size() > 0 ? ok(out) : err(NO_DATA);
    }

    /** Starts a group (rebate_id absent; a given `code` becomes its password) or joins one
     *  (refused when full, already joined, or the password is wrong). The seat is held for sn. */
    private JsonElement joinGroup(JsonObject q) {
        JsonObject u = user(q);
        if (u == null) return err(AUTH);
        JsonObject tg = byId(teamGoods, i(q, "team_id", 0));
        String sn = s(q, "sn"), code = s(q, "code");
        if (tg == null || sn.isEmpty() || seats.containsKey(sn) || find(orders, o -> s(o, "sn").equals(sn)) != null
                || tg.get("end_time").getAsLong() <= now()) return err(FAIL);
        JsonObject g;
        if (i(q, "rebate_id", 0) > 0) {
            g = byId(groups, i(q, "rebate_id", 0));
            if (g == null || i(g, "team_id", 0) != id(tg) || g.getAsJsonArray("members").size() >= i(tg, "total", 0)) return err(FAIL);
            if (i(g, "code", 0) != 0 && !String.valueOf(i(g, "code", 0)).equals(code)) return err(FAIL);
            for (JsonElement m : g.getAsJsonArray("members")) if (i(m.getAsJsonObject(), "user_id", 0) == id(u)) return err(FAIL);
        } else {
            // The app keeps the password as an int and compares its text with 6 typed digits,
            // so a password starting with 0 could never be typed back: refused.
            if (!code.isEmpty() && !code.matches("[1-9]\\d{5}")) return err(FAIL);
            g = new JsonObject();
            g.addProperty("id", nextId(groups));
            g.addProperty("team_id", id(tg));
            g.addProperty("code", code.isEmpty() ? 0 : Integer.parseInt(code));
            g.addProperty("starter", id(u));
            g.add("members", new JsonArray());
            groups.add(g);
        }
        JsonObject m = new JsonObject();
        m.addProperty("user_id", id(u));
        m.addProperty("sn", sn);
        g.getAsJsonArray("members").add(m);
        JsonObject seat = new JsonObject();
        seat.addProperty("user_id", id(u));
        seat.addProperty("team_id", id(tg));
        seat.addProperty("group_id", id(g));
        seats.put(sn, seat);
        checkGroupFull(g);
        return ok();
    }

    /** A full group's paid orders become pending: their owners spin the lucky wheel. */
    private void checkGroupFull(JsonObject g) {
        JsonObject tg = byId(teamGoods, i(g, "team_id", 0));
        if (tg == null || g.getAsJsonArray("members").size() < i(tg, "total", 0)) return;
        for (JsonElement m : g.getAsJsonArray("members")) {
            JsonObject o = find(orders, x -> s(x, "sn").equals(s(m.getAsJsonObject(), "sn")));
            if (o != null && i(o, "order_status", 0) == 2 && i(o, "status", 0) == 1 && i(o, "pending", 0) == 0) {
                o.addProperty("pending", 1);
                message(i(o, "user_id", 0), "您参与的拼团已成团，快去转盘抽奖吧！");
            }
        }
    }

    private JsonElement pendingOrders(JsonObject q) {
        JsonObject u = user(q);
        if (u == null) return err(AUTH);
        JsonArray out = new JsonArray();
        for (JsonElement e : filter(orders, o -> i(o, "user_id", 0) == id(u) && i(o, "pending", 0) == 1)) {
            JsonObject o = new JsonObject();
            o.add("id", e.getAsJsonObject().get("id"));
            o.add("sn", e.getAsJsonObject().get("sn"));
            out.add(o);
        }
        return out.size() > 0 ? ok(out) : err(NO_DATA);
    }

    /** Settles a pending group order: the first `count` members of the group (by joining order)
     *  get the goods (2: the order goes on to shipping, status 2); the others get money (1: the
     *  paid amount back plus the goods' rebate onto money_remain; order cancelled, status 4). */
    private JsonElement settlePending(JsonObject q) {
        JsonObject u = user(q);
        if (u == null) return err(AUTH);
        JsonObject o = find(orders, x -> i(x, "user_id", 0) == id(u) && i(x, "id", 0) == i(q, "id", 0) && i(x, "pending", 0) == 1);
        if (o == null) return err(FAIL);
        JsonObject g = byId(groups, i(o, "group_id", 0));
        JsonObject tg = byId(teamGoods, i(o.getAsJsonArray("details").get(0).getAsJsonObject(), "goods_id", 0));
        int idx = g == null ? 0 : memberIndex(g, s(o, "sn"));
        int result = tg == null || idx < i(tg, "count", 1) ? 2 : 1;
        o.addProperty("pending", 0);
        if (result == 2) {
            o.addProperty("status", 2);
            o.addProperty("user_allow_delivery", 1);
            message(id(u), "恭喜！拼团订单 " + s(o, "sn") + " 抽中商品，我们将尽快发货。");
        } else {
            int rebate = tg == null ? 0 : i(tg, "rebate", 0);
            o.addProperty("status", 4);
            o.addProperty("order_status", 9);
            credit(u, rebate, true);
            credit(u, i(o, "pay_amount", 0), false);
            message(id(u), "拼团订单 " + s(o, "sn") + " 已退款 " + i(o, "pay_amount", 0) / 100.0 + " 元，另得红包 " + rebate / 100.0 + " 元。");
        }
        return ok(new JsonPrimitive(result));
    }

    private static int memberIndex(JsonObject g, String sn) {
        JsonArray ms = g.getAsJsonArray("members");
        for (int k = 0; k < ms.size(); k++) if (s(ms.get(k).getAsJsonObject(), "sn").equals(sn)) return k;
        return -1;
    }

    // ---------------------------------------------------------------- team and wealth

    /** Direct members (invited by the user). type 4 = all of them, 1 = those of role 1 (会员),
     *  2 = role 2 (代理); any other type = that role. money_total = what the member earned the user. */
    private JsonElement teamList(JsonObject q) {
        JsonObject u = user(q);
        if (u == null) return err(AUTH);
        int type = i(q, "type", 4);
        JsonArray out = new JsonArray();
        for (JsonElement e : sortNewest(filter(accounts, a -> i(a, "parent_id", 0) == id(u) && (type == 4 || i(a, "type", 0) == type)))) {
            JsonObject a = e.getAsJsonObject(), o = new JsonObject();
            long sum = 0;
            for (JsonElement l : moneyLog) if (i(l.getAsJsonObject(), "in_u_id", 0) == id(a) && i(l.getAsJsonObject(), "to_u_id", 0) == id(u)) sum += i(l.getAsJsonObject(), "money", 0);
            for (String k : new String[]{"id", "name", "created", "type", "real_img", "mobile"}) o.add(k, a.get(k));
            o.addProperty("money_total", sum);
            out.add(o);
        }
        return page(out, q);
    }

    private JsonElement moneyLogList(JsonObject q) {
        JsonObject u = user(q);
        if (u == null) return err(AUTH);
        int in = i(q, "in_u_id", -1), ps = i(q, "pay_status", -1);
        return page(sortNewest(filter(moneyLog, l -> i(l, "to_u_id", 0) == id(u) && (in < 0 || i(l, "in_u_id", 0) == in)
                && (ps < 0 || i(l, "pay_status", 0) == ps))), q);
    }

    private JsonElement withdraw(JsonObject q) {
        JsonObject u = user(q);
        if (u == null) return err(AUTH);
        long cents;
        try {
            BigDecimal y = new BigDecimal(s(q, "money").trim());
            if (y.scale() > 2 || y.signum() <= 0) return err(FAIL);
            cents = y.movePointRight(2).longValueExact();
        } catch (Exception e) {
            return err(FAIL);
        }
        int type = i(q, "type", 0);
        if ((type != 1 && type != 2) || s(q, "account").trim().isEmpty() || cents > i(u, "money_remain", 0)) return err(FAIL);
        u.addProperty("money_remain", i(u, "money_remain", 0) - cents);
        u.addProperty("money_expend", i(u, "money_expend", 0) + cents);
        JsonObject w = new JsonObject();
        w.addProperty("id", withdrawals.size() + 1);
        w.addProperty("user_id", id(u));
        w.addProperty("type", type);
        w.addProperty("money", cents);
        w.addProperty("account", s(q, "account"));
        w.addProperty("real_name", s(q, "real_name"));
        w.addProperty("created", now());
        withdrawals.add(w);
        message(id(u), "提现申请 " + cents / 100.0 + " 元已提交，1-3 个工作日到账。");
        return ok();
    }

    private void credit(JsonObject a, long cents, boolean earning) {
        a.addProperty("money_remain", i(a, "money_remain", 0) + cents);
        if (earning) a.addProperty("money_total", i(a, "money_total", 0) + cents);
    }

    private void message(int userId, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("id", nextId(messages));
        m.addProperty("user_id", userId);
        m.addProperty("content", text);
        m.addProperty("created", now());
        messages.add(m);
    }

    // ---------------------------------------------------------------- helpers

    /** The account when user_id and token match, else null. */
    private JsonObject user(JsonObject q) {
        JsonObject a = byId(accounts, i(q, "user_id", -1));
        return a != null && !s(q, "token").isEmpty() && s(a, "token").equals(s(q, "token")) ? a : null;
    }

    private static JsonObject ok() { return err(OK); }

    private static JsonObject ok(JsonElement data) {
        JsonObject o = err(OK);
        o.add("data", data);
        return o;
    }

    private static JsonObject err(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        return o;
    }

    /** page (1-based) of limit rows as a code-0 answer; code 10000 when that page is empty. */
    private static JsonObject page(JsonArray all, JsonObject q) {
        int page = Math.max(1, i(q, "page", 1)), limit = Math.min(500, Math.max(1, i(q, "limit", 10)));
        JsonArray out = new JsonArray();
        for (int k = (page - 1) * limit; k < all.size() && k < page * limit; k++) out.add(copy(all.get(k)));
        return out.size() > 0 ? ok(out) : err(NO_DATA);
    }

    private static JsonArray filter(JsonArray a, Predicate<JsonObject> p) {
        JsonArray out = new JsonArray();
        for (JsonElement e : a) if (p.test(e.getAsJsonObject())) out.add(e);
        return out;
    }

    private static JsonObject find(JsonArray a, Predicate<JsonObject> p) {
        for (JsonElement e : a) if (p.test(e.getAsJsonObject())) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject byId(JsonArray a, int id) { return find(a, x -> i(x, "id", 0) == id); }

    private static int id(JsonObject o) { return i(o, "id", 0); }

    private static int nextId(JsonArray a) {
        int max = 0;
        for (JsonElement e : a) max = Math.max(max, i(e.getAsJsonObject(), "id", 0));
        return max + 1;
    }

    private static JsonArray sortNewest(JsonArray a) {
        List<JsonElement> l = new ArrayList<>();
        for (JsonElement e : a) l.add(e);
        l.sort((x, y) -> {
            long cx = x.getAsJsonObject().get("created").getAsLong(), cy = y.getAsJsonObject().get("created").getAsLong();
            return cx != cy ? Long.compare(cy, cx) : Integer.compare(id(y.getAsJsonObject()), id(x.getAsJsonObject()));
        });
        JsonArray out = new JsonArray();
        for (JsonElement e : l) out.add(e);
        return out;
    }

    private static int price(JsonObject g) { return g.has("shop_price") ? i(g, "shop_price", 0) : i(g, "up_price", 0); }

    /** An int from a number or a numeric string; def when absent, null or not a number. */
    static int i(JsonObject o, String k, int def) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return def;
        try {
            return e.getAsJsonPrimitive().isNumber() ? e.getAsInt() : Integer.parseInt(e.getAsString().trim());
        } catch (Exception x) {
            return def;
        }
    }

    /** A string ("" when absent or null). */
    static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonElement copy(JsonElement e) { return GSON.fromJson(e.toString(), JsonElement.class); }

    static long now() { return System.currentTimeMillis() / 1000; }

    static String dateText(long t) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t * 1000)); }

    private static JsonObject step(String context) {
        JsonObject m = new JsonObject();
        m.addProperty("context", context);
        m.addProperty("time", dateText(now()));
        return m;
    }

    /** Newest logistics step first. */
    private static void prepend(JsonObject o, String key, JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        a.addAll(o.getAsJsonArray(key));
        o.add(key, a);
    }

    private String newToken() { return randomText("0123456789abcdef", 32); }

    private String randomText(String alphabet, int n) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < n; k++) b.append(alphabet.charAt(rnd.nextInt(alphabet.length())));
        return b.toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of an answer with image names turned into absolute URLs on origin. */
    static JsonElement absolute(JsonElement e, String origin) {
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement c : e.getAsJsonArray()) out.add(absolute(c, origin));
            return out;
        }
        if (!e.isJsonObject()) return e;
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
            JsonElement v = en.getValue();
            if (IMAGE_KEYS.contains(en.getKey()) && v.isJsonPrimitive()) v = new JsonPrimitive(url(v.getAsString(), origin));
            else if (IMAGE_KEYS.contains(en.getKey()) && v.isJsonArray()) {
                JsonArray a = new JsonArray();
                for (JsonElement c : v.getAsJsonArray()) a.add(c.isJsonPrimitive() ? new JsonPrimitive(url(c.getAsString(), origin)) : c);
                v = a;
            } else v = absolute(v, origin);
            out.add(en.getKey(), v);
        }
        return out;
    }

    private static String url(String name, String origin) {
        if (name.isEmpty() || name.startsWith("http://") || name.startsWith("https://")) return name;
        return origin + (name.startsWith("/") ? name : "/img/" + name);
    }
}
