/*
 * Part of the API server stand-in (see ApiServer): the shop (goods of a class, pre-orders, cancel),
 * coin wallets and withdrawals, agents (record, users, income, withdrawals, agent app build and its
 * promotion page), invite codes and promoted users, and the red packet of the day.
 *
 * Payment: an order is created unpaid; it is paid only by paid(orderId), which stands for the pay
 * provider's notice to the server and is called by a test alone. Paying grants what the goods give
 * (VIP days, coins, agent days) and the commissions of the user's agent and inviter.
 */
package com.syvolin.server;

import com.syvolin.server.ApiServer.Token;
import com.syvolin.server.ApiServer.User;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseEndpoints {
    private PurchaseEndpoints() {
    }

    /** Shop goods; groupId 9 gives VIP days, 10 agent days, score gives coins. */
    public static final class Goods {
        public int id, classId, detailId, price, groupId, days, score;
        public String name;

        Goods(int id, int classId, String name, int price, int groupId, int days, int score) {
            this.id = id;
            this.classId = classId;
            this.detailId = id;
            this.name = name;
            this.price = price;
            this.groupId = groupId;
            this.days = days;
            this.score = score;
        }

        JSONObject json() throws JSONException {
            JSONObject o = new JSONObject().put("id", id).put("class_id", classId).put("detail_id", detailId)
                    .put("price", price).put("name", name);
            return classId == COIN_CLASS ? o.put("score", score) : o.put("group_id", groupId).put("days", days);
        }
    }

    public static final class Order {
        public int id, payTag;
        public String username;
        public Goods goods;
        public boolean paid, cancelled;
    }

    /** A user's coins (score) and money, with income and withdrawal records. */
    public static final class Wallet {
        public int score;
        public double money;
        public long updateTime = ApiServer.now();
        public final List<JSONObject> income = new ArrayList<>(), draws = new ArrayList<>();
    }

    /** An agent: active (group 10) until endTime, else expired (7); tag is the user name. */
    public static final class Agent {
        public String tag;
        public int fromTime, endTime;
        public boolean appBuilt;
        public final Wallet wallet = new Wallet();

        int group() {
            return endTime > ApiServer.now() ? 10 : 7;
        }
    }

    public static final int VIP_CLASS = 1, COIN_CLASS = 6, AGENT_CLASS = 59, REDPACKET_CLASS = 2;
    public static final double MIN_DRAW = 1.0, AGENT_SHARE = 0.3, INVITER_SHARE = 0.1;
    public static final int INVITE_REWARD = 10;

    public static final List<Goods> goods = new ArrayList<>();
    public static final Map<Integer, Order> orders = new LinkedHashMap<>();
    public static final Map<String, Wallet> wallets = new HashMap<>();
    public static final Map<String, Agent> agents = new HashMap<>();
    public static final Map<String, String> inviteCodes = new HashMap<>(), commentCodes = new HashMap<>();
    /** Who invited whom: invited user name to inviter user name. */
    public static final Map<String, String> invitedBy = new HashMap<>();
    /** Today's red packet: its pieces and the opens (day number to opens). */
    public static final Map<Long, List<JSONObject>> packetOpens = new HashMap<>();
    /** The pay channel the server picks for new orders (1 WeChat Pay, 2 Alipay); 0 takes the one the app asks for. */
    public static int payTag;
    public static double packetTotal = 10.0;
    public static int packetPieces = 20;

    private static final SecureRandom random = new SecureRandom();
    private static ApiServer server;

    static {
        goods.add(new Goods(1, VIP_CLASS, "VIP会员一个月", 30, 9, 30, 0));
        goods.add(new Goods(2, VIP_CLASS, "VIP会员一年", 198, 9, 365, 0));
        goods.add(new Goods(3, COIN_CLASS, "100挖币", 10, 0, 0, 100));
        goods.add(new Goods(4, COIN_CLASS, "1000挖币", 90, 0, 0, 1000));
        goods.add(new Goods(5, AGENT_CLASS, "合伙人代理一年", 998, 10, 365, 0));
    }

    private static JSONObject code(String key, int code, String data) throws JSONException {
        return new JSONObject().put(key, code).put("data", data);
    }

    public static synchronized Wallet wallet(String username) {
        Wallet w = wallets.get(username);
        if (w == null) {
            w = new Wallet();
            wallets.put(username, w);
        }
        return w;
    }

    private static JSONObject invalid() throws JSONException {
        return code("return_code", -1, "登录无效,请重新登录");
    }

    private static String money(double value) {
        return String.format("%.2f", value);
    }

    /** Income on a wallet (what paid orders, red packets and tests put there). */
    public static void earn(Wallet w, String name, double money) throws JSONException {
        w.money += money;
        w.updateTime = ApiServer.now();
        w.income.add(new JSONObject().put("name", name).put("money", money(money)).put("update_time", w.updateTime));
    }

    /** The last order made, or null. */
    public static synchronized Order lastOrder() {
        Order last = null;
        for (Order o : orders.values()) last = o;
        return last;
    }

    /** The pay provider's notice that an order was paid: grants the goods; false if it can't be paid. */
    public static boolean paid(int orderId) throws JSONException {
        synchronized (server) {
            Order o = orders.get(orderId);
            if (o == null || o.paid || o.cancelled) return false;
            o.paid = true;
            User user = server.users.get(o.username);
            long now = ApiServer.now();
            Goods g = o.goods;
            if (g.groupId == 9) {
                if (user.group() != 9) user.fromTime = (int) now;
                user.endTime = (int) (Math.max(now, user.endTime) + g.days * 86400L);
                user.groupId = 9;
                user.rules = "40,41,42,43,56";
            } else if (g.groupId == 10) {
                Agent a = agents.get(user.username);
                if (a == null) {
                    a = new Agent();
                    a.tag = user.username;
                    agents.put(user.username, a);
                }
                if (a.group() != 10) a.fromTime = (int) now;
                a.endTime = (int) (Math.max(now, a.endTime) + g.days * 86400L);
            }
            if (g.score > 0) {
                Wallet w = wallet(user.username);
                w.score += g.score;
                w.updateTime = now;
            }
            Agent agent = user.agentTag == null ? null : agents.get(user.agentTag);
            if (agent != null && agent.group() == 10 && !agent.tag.equals(user.username)) {
                earn(agent.wallet, user.username + "购买" + g.name, g.price * AGENT_SHARE);
            }
            String inviter = invitedBy.get(user.username);
            if (inviter != null) {
                earn(wallet(inviter), user.username + "购买" + g.name, g.price * INVITER_SHARE);
            }
            return true;
        }
    }

    /** The withdrawal rule of the server: enough money, a WeChat account, an amount within the money. */
    private static String drawRefusal(User user, Wallet w, String openid, String amount, String realName) {
        if (w.money < MIN_DRAW) return "余额不足" + money(MIN_DRAW) + "元,暂不能提现";
        if (user.openid == null || (openid != null && !user.openid.equals(openid))) return "请用微信登录后提现";
        if (amount == null) return null;
        double value;
        try {
            value = Double.parseDouble(amount);
        } catch (NumberFormatException e) {
            return "提现金额不正确";
        }
        if (value < MIN_DRAW) return "每次至少提现" + money(MIN_DRAW) + "元";
        if (value > w.money + 1e-9) return "提现金额超过余额";
        if (realName == null || realName.trim().isEmpty()) return "请填写真实姓名";
        return null;
    }

    private static JSONObject draw(User user, Wallet w, ApiServer.Request r) throws JSONException {
        String refusal = drawRefusal(user, w, r.param("user_openid", ""), r.param("money"), r.param("real_name"));
        if (refusal != null) return code("return_code", 0, refusal);
        double value = Double.parseDouble(r.param("money"));
        long now = ApiServer.now();
        w.money -= value;
        w.updateTime = now;
        w.draws.add(new JSONObject().put("name", "提现到微信零钱(" + r.param("real_name") + ")").put("money", money(value))
                .put("partner_trade_no", "D" + now + w.draws.size()).put("update_time", now).put("create_time", now)
                .put("status", 1).put("return_message", "提现成功"));
        return code("return_code", 1, "提现成功,请到微信零钱查看");
    }

    private static JSONObject users(List<User> list) throws JSONException {
        JSONArray data = new JSONArray();
        for (User u : list) {
            data.put(new JSONObject().put("from_time", u.fromTime).put("end_time", u.endTime).put("update_time", u.fromTime)
                    .put("username", u.username).put("nickname", u.nickname).put("headimgurl", u.headimgurl)
                    .put("group_id", u.group()));
        }
        return new JSONObject().put("return_code", 1).put("data", data);
    }

    private static Agent activeAgent(User user) {
        Agent a = agents.get(user.username);
        return a != null && a.group() == 10 ? a : null;
    }

    private static String newCode() {
        return Long.toString(100000 + random.nextInt(900000));
    }

    private static void ensureCodes(String username) {
        if (!inviteCodes.containsKey(username)) {
            String code;
            do {
                code = newCode();
            } while (inviteCodes.containsValue(code));
            inviteCodes.put(username, code);
            commentCodes.put(username, "C" + newCode());
        }
    }

    private static long today() {
        return ApiServer.now() / 86400;
    }

    static void register(final ApiServer s) {
        server = s;

        s.api("goods_factory/get_class_goods", r -> {
            JSONArray list = new JSONArray();
            for (Goods g : goods) {
                if (String.valueOf(g.classId).equals(r.param("class_id"))) list.put(g.json());
            }
            return list;
        });

        s.api("orders_factory/post_pre_order", r -> {
            User user = s.checkToken(r.param("user_name", ""), r.param("web_token", ""));
            if (user == null) return code("status", -1, "登录无效,请重新登录");
            Goods g = null;
            for (Goods each : goods) {
                if (String.valueOf(each.id).equals(r.param("good_id"))) g = each;
            }
            if (g == null) return code("status", -2, "商品不存在");
            Order o = new Order();
            o.id = orders.size() + 1;
            o.username = user.username;
            o.goods = g;
            o.payTag = payTag != 0 ? payTag : "2".equals(r.param("pay_tag")) ? 2 : 1;
            orders.put(o.id, o);
            JSONObject reply = new JSONObject().put("status", 1).put("order_id", String.valueOf(o.id))
                    .put("pay_tag", String.valueOf(o.payTag));
            if (o.payTag == 2) {
                // The order string here carries no sign or sign_type field, unlike the order
                // string Alipay's app payment takes, which the merchant's server signs before the
                // app passes it on.
                return reply.put("data", "app_id=stand-in&biz_content={\"out_trade_no\":\"" + o.id + "\",\"total_amount\":\""
                        + g.price + "\",\"subject\":\"" + g.name + "\"}&method=alipay.trade.app.pay");
            }
            String nonce = s.newToken();
            // The sign here is a slice of the random nonce, and the prepayid was never issued by
            // WeChat Pay. In WeChat Pay, the sign is computed over these fields with the
            // merchant's key.
            return reply.put("data", new JSONObject().put("appid", "YOUR_WX_APP_ID").put("partnerid", "stand-in")
                    .put("prepayid", "wx" + o.id + nonce.substring(0, 8)).put("noncestr", nonce)
                    .put("timestamp", String.valueOf(ApiServer.now())).put("package", "Sign=WXPay")
                    .put("sign", nonce.substring(16)));
        });

        s.api("orders_factory/cancel_pay_order", r -> {
            Token token = s.webTokens.get(r.param("web_token", ""));
            Order o = orders.get(Integer.parseInt(r.param("order_id", "0")));
            if (token == null || token.expires < ApiServer.now() || o == null || !o.username.equals(token.owner)
                    || o.paid) {
                return "fail";
            }
            o.cancelled = true;
            return "success";
        });

        s.api("coin_factory/get_user_coin", r -> {
            User user = s.checkToken(r.param("user_name", ""), r.param("web_token", ""));
            if (user == null) return invalid();
            Wallet w = wallet(user.username);
            return new JSONObject().put("return_code", 1).put("total_score", w.score).put("total_money", money(w.money))
                    .put("update_time", w.updateTime);
        });

        s.api("coin_factory/get_coin_draw_pre_adjust", r -> {
            User user = s.checkToken(r.param("user_name", ""), r.param("web_token", ""));
            if (user == null) return invalid();
            Wallet w;
            if ("1".equals(r.param("is_agent"))) {
                Agent a = activeAgent(user);
                if (a == null) return code("return_code", 0, "您不是有效的代理");
                w = a.wallet;
            } else {
                w = wallet(user.username);
            }
            String refusal = drawRefusal(user, w, null, null, null);
            return refusal == null ? code("return_code", 1, "可以提现") : code("return_code", 0, refusal);
        });

        s.api("coin_factory/pay_customer_order", r -> {
            User user = s.checkToken(r.param("user_name", ""), r.param("web_token", ""));
            return user == null ? invalid() : draw(user, wallet(user.username), r);
        });

        s.api("coin_factory/pay_agent_order", r -> {
            User user = s.checkToken(r.param("user_name", ""), r.param("web_token", ""));
            if (user == null) return invalid();
            Agent a = activeAgent(user);
            if (a == null || !a.tag.equals(r.param("agent_tag"))) return code("return_code", 0, "您不是有效的代理");
            return draw(user, a.wallet, r);
        });

        s.api("coin_factory/get_user_make_money_orders", r -> {
            User user = s.checkToken(r.param("user_name", ""), r.param("web_token", ""));
            return user == null ? invalid()
                    : new JSONObject().put("return_code", 1).put("data", new JSONArray(wallet(user.username).income));
        });

        s.api("coin_factory/get_user_draw_money_orders", r -> {
            User user = s.checkToken(r.param("user_name", ""), r.param("web_token", ""));
            return user == null ? invalid()
                    : new JSONObject().put("return_code", 1).put("data", new JSONArray(wallet(user.username).draws));
        });

        s.api("agent_factory/get_agent_info", r -> {
            User user = s.checkToken(r.param("user_name", ""), r.param("web_token", ""));
            if (user == null) return invalid();
            Agent a = agents.get(user.username);
            if (a == null) return code("return_code", 0, "您不是代理");
            return new JSONObject().put("return_code", 1).put("data", new JSONObject().put("agent_group_id", a.group())
                    .put("agent_tag", a.tag).put("agent_money", money(a.wallet.money)).put("from_time", a.fromTime)
                    .put("end_time", a.endTime));
        });

        s.api("agent_factory/get_agent_users_list", r -> {
            User user = s.checkToken(r.param("user_name", ""), r.param("web_token", ""));
            if (user == null) return invalid();
            Agent a = activeAgent(user);
            if (a == null || !a.tag.equals(r.param("agent_tag"))) return code("return_code", 0, "您不是有效的代理");
            List<User> list = new ArrayList<>();
            for (User u : s.users.values()) {
                if (a.tag.equals(u.agentTag) && !u.username.equals(user.username)) list.add(u);
            }
            return users(list);
        });

        s.api("agent_factory/generate_agent_coin_order", r -> {
            User user = s.checkToken(r.param("user_name", ""), r.param("web_token", ""));
            if (user == null) return invalid();
            Agent a = agents.get(user.username);
            return a == null ? code("return_code", 0, "您不是代理")
                    : new JSONObject().put("return_code", 1).put("data", new JSONArray(a.wallet.income));
        });

        s.api("agent_factory/get_agent_draw_coin_order", r -> {
            User user = s.checkToken(r.param("user_name", ""), r.param("web_token", ""));
            if (user == null) return invalid();
            Agent a = agents.get(user.username);
            return a == null ? code("return_code", 0, "您不是代理")
                    : new JSONObject().put("return_code", 1).put("data", new JSONArray(a.wallet.draws));
        });

        s.api("agent_factory/generate_agent_app", r -> {
            User user = s.checkToken(r.param("user_name", ""), r.param("web_token", ""));
            if (user == null) return invalid();
            Agent a = activeAgent(user);
            if (a == null || !a.tag.equals(r.param("agent_tag"))) return code("return_code", 0, "您不是有效的代理");
            a.appBuilt = true;
            return code("return_code", 1, "已生成");
        });

        s.api("agent_factory/is_exit_agent_app", r -> {
            for (Agent a : agents.values()) {
                if (a.appBuilt && ("syw_" + a.tag + "_release.apk").equals(r.param("apk_name"))) {
                    return new JSONObject().put("return_code", 1).put("data", new JSONObject().put("UMENG_APPKEY", "")
                            .put("UMENG_CHANNEL", a.tag).put("AGENT_TAG", a.tag).put("label", "小道木鱼")
                            .put("sys_name", "com.dordenor.xiaodaomuyu").put("version", "2.8").put("version_code", "19")
                            .put("sdk_version", "21").put("file_size", 0));
                }
            }
            return code("return_code", 0, "代理APP不存在");
        });

        s.api("agent_factory/agent_app_view", r -> {
            r.contentType = "text/html; charset=utf-8";
            String apk = r.param("apk_name", "");
            return ("<html><body><h1>小道木鱼</h1><p>水印短视频、动图、多图</p><p><a href=\"" + s.url()
                    + "/sywapp/application/apks/" + apk + "\">下载 " + apk + "</a></p></body></html>").getBytes("UTF-8");
        });

        s.api("promote_factory/get_promote_content", r -> {
            User user = s.checkToken(r.param("user_name", ""), r.param("web_token", ""));
            if (user == null) return invalid();
            ensureCodes(user.username);
            return new JSONObject().put("return_code", 1).put("data", new JSONObject()
                    .put("invite_code", inviteCodes.get(user.username)).put("comment_code", commentCodes.get(user.username)));
        });

        s.api("promote_factory/get_promote_user", r -> {
            User user = s.checkToken(r.param("user_name", ""), r.param("web_token", ""));
            if (user == null) return new JSONObject().put("result_code", -1);
            for (Map.Entry<String, String> e : inviteCodes.entrySet()) {
                if (e.getValue().equals(r.param("code"))) {
                    User owner = s.users.get(e.getKey());
                    return new JSONObject().put("result_code", 1).put("system_username", owner.username)
                            .put("weixin_nickname", owner.nickname);
                }
            }
            return new JSONObject().put("result_code", 0);
        });

        s.api("promote_factory/post_invited_code", r -> {
            User user = s.checkToken(r.param("user_name", ""), r.param("web_token", ""));
            if (user == null) return invalid();
            String inviter = null;
            for (Map.Entry<String, String> e : inviteCodes.entrySet()) {
                if (e.getValue().equals(r.param("invite_code"))) inviter = e.getKey();
            }
            if (inviter == null) return code("return_code", 0, "邀请码不存在");
            if (inviter.equals(user.username)) return code("return_code", 0, "不能填写自己的邀请码");
            if (invitedBy.containsKey(user.username)) return code("return_code", 0, "您已经填写过邀请码");
            invitedBy.put(user.username, inviter);
            wallet(user.username).score += INVITE_REWARD;
            wallet(inviter).score += INVITE_REWARD;
            return code("return_code", 1, "填写成功,您和邀请人各获得" + INVITE_REWARD + "挖币");
        });

        s.api("promote_factory/get_user_promote_list", r -> {
            User user = s.checkToken(r.param("user_name", ""), r.param("web_token", ""));
            if (user == null) return invalid();
            String of = r.param("second_name", "");
            if (of.isEmpty()) {
                of = user.username;
            } else if (!user.username.equals(invitedBy.get(of))) {
                return code("return_code", 0, "只能查看自己邀请的用户");
            }
            List<User> list = new ArrayList<>();
            for (Map.Entry<String, String> e : invitedBy.entrySet()) {
                if (e.getValue().equals(of) && s.users.containsKey(e.getKey())) list.add(s.users.get(e.getKey()));
            }
            return users(list);
        });

        s.api("redpacket_factory/get_pre_redpacket_order", r -> {
            User user = s.checkToken(r.param("user_name", ""), r.param("web_token", ""));
            if (user == null) return invalid();
            return new JSONObject().put("return_code", 1).put("data", new JSONObject().put("name", "每日红包")
                    .put("div_name", "小道木鱼").put("id", today()).put("class_id", REDPACKET_CLASS));
        });

        s.api("redpacket_factory/open_pre_redpacket", r -> {
            User user = s.checkToken(r.param("user_name", ""), r.param("web_token", ""));
            if (user == null) return invalid();
            long day = today();
            if (!String.valueOf(day).equals(r.param("redpacket_id"))
                    || !String.valueOf(REDPACKET_CLASS).equals(r.param("redpacket_class_id"))) {
                return code("return_code", 0, "红包不存在");
            }
            List<JSONObject> opens = packetOpens.get(day);
            if (opens == null) {
                opens = new ArrayList<>();
                packetOpens.put(day, opens);
            }
            double got = 0, mine = 0;
            for (JSONObject o : opens) {
                got += o.getDouble("price");
                if (o.getString("username").equals(user.username)) mine = o.getDouble("price");
            }
            if (mine == 0) {
                int left = packetPieces - opens.size();
                if (left <= 0) return code("return_code", 0, "红包已经领完了");
                double rest = packetTotal - got;
                double price = left == 1 ? rest
                        : Math.max(0.01, Math.min(rest - 0.01 * (left - 1), rest / left * (0.5 + random.nextDouble())));
                mine = Math.round(price * 100) / 100.0;
                got += mine;
                opens.add(new JSONObject().put("redpacket_name", "每日红包").put("username", user.username)
                        .put("price", money(mine)).put("open_time", ApiServer.now()));
                earn(wallet(user.username), "每日红包", mine);
            }
            return new JSONObject().put("return_code", 1).put("result_data", new JSONObject().put("name", "每日红包")
                    .put("div_name", "小道木鱼").put("total_price", money(packetTotal)).put("get_price", money(got))
                    .put("total_piece", packetPieces).put("get_piece", opens.size()).put("user_get_price", money(mine)))
                    .put("data", new JSONArray(opens));
        });
    }
}
