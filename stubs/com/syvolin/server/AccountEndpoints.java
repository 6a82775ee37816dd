/*
 * Part of the API server stand-in (see ApiServer): accounts (register, log in, token check and
 * refresh of group and rules, log out, VIP list), WeChat login on the app's server, and WeChat's
 * own OAuth host (sns/auth, sns/userinfo, sns/oauth2/refresh_token).
 */
package com.syvolin.server;

import com.syvolin.server.ApiServer.Token;
import com.syvolin.server.ApiServer.User;
import com.syvolin.server.ApiServer.WeChatAccount;
import com.syvolin.utils.SecurityUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sourceforge.simcpux.MD5;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AccountEndpoints {
    private AccountEndpoints() {
    }

    static JSONObject status(int status, String data) throws JSONException {
        return new JSONObject().put("status", status).put("data", data);
    }

    /** The password as the app sends it: encrypted keyed by MD5(username); null if it isn't. */
    private static String password(ApiServer.Request r, String username) {
        return SecurityUtil.decrypt(r.param("password", ""), MD5.getMessageDigest(username.getBytes()));
    }

    private static JSONObject wechatError(int code, String message) throws JSONException {
        return new JSONObject().put("errcode", code).put("errmsg", message);
    }

    /** The openid an access token speaks for, or null (the reason goes into error). */
    private static String accessOwner(ApiServer s, ApiServer.Request r, JSONObject[] error) throws JSONException {
        Token token = s.accessTokens.get(r.param("access_token", ""));
        if (token == null || !token.owner.equals(r.param("openid"))) {
            error[0] = wechatError(40001, "invalid credential, access_token is invalid");
        } else if (token.expires < ApiServer.now()) {
            error[0] = wechatError(42001, "access_token expired");
        } else {
            return token.owner;
        }
        return null;
    }

    private static JSONObject wechatTokens(ApiServer s, String openid, String refreshToken) throws JSONException {
        String accessToken = s.newToken();
        s.accessTokens.put(accessToken, new Token(openid, ApiServer.ACCESS_TOKEN_SECONDS));
        s.refreshTokens.put(refreshToken, openid);
        return new JSONObject().put("access_token", accessToken).put("expires_in", ApiServer.ACCESS_TOKEN_SECONDS)
                .put("refresh_token", refreshToken).put("openid", openid).put("scope", "snsapi_userinfo");
    }

    static void register(final ApiServer s) {
        s.api("system_user_register/add", r -> {
            String username = r.param("username", "");
            String password = password(r, username);
            if (username.isEmpty() || password == null || password.isEmpty()) {
                return status(-1, "用户名和密码不能为空");
            }
            if (s.users.containsKey(username)) {
                return status(-2, "用户名已存在");
            }
            User user = s.addUser(username, password);
            user.mtId = r.param("mt_id");
            user.agentTag = r.param("agent_tag");
            return status(1, "注册成功,请登录");
        });

        s.api("system_user_login/login", r -> {
            String username = r.param("username", "");
            User user = s.users.get(username);
            if (user == null) {
                return status(-1, "用户不存在");
            }
            if (!user.password.equals(password(r, username))) {
                return status(-2, "密码错误");
            }
            return s.account(user, s.newWebToken(user)).put("status", 1).put("data", "登录成功");
        });

        s.api("system_user_login/logout", r -> {
            Token token = s.webTokens.get(r.param("web_token", ""));
            if (token == null || !token.owner.equals(r.param("username"))) {
                return status(-1, "未登录");
            }
            s.webTokens.remove(r.param("web_token"));
            return status(1, "已退出登录");
        });

        s.api("system_user_login/check_token", r -> {
            String username = r.param("username", "");
            Token token = s.webTokens.get(r.param("web_token", ""));
            if (!s.users.containsKey(username)) {
                return status(-1, "用户不存在");
            }
            if (token == null || !token.owner.equals(username)) {
                return status(-3, "登录信息无效,请重新登录");
            }
            if (token.expires < ApiServer.now()) {
                return status(-2, "登录已过期,请重新登录");
            }
            return status(1, "ok");
        });

        s.api("system_user_login/update_info", r -> {
            User user = s.checkToken(r.param("username", ""), r.param("web_token", ""));
            if (user == null) {
                return status(-1, "登录无效,请重新登录");
            }
            return s.account(user, r.param("web_token")).put("status", 1);
        });

        s.api("system_user_login/get_before_100_vip", r -> {
            List<User> vips = new ArrayList<>();
            for (User user : s.users.values()) {
                if (user.group() == 9) vips.add(user);
            }
            vips.sort((a, b) -> Integer.compare(b.endTime, a.endTime));
            JSONArray data = new JSONArray();
            for (User user : vips.subList(0, Math.min(100, vips.size()))) {
                data.put(new JSONObject().put("end_time", user.endTime).put("username", user.username)
                        .put("nickname", user.nickname).put("headimgurl", user.headimgurl));
            }
            return new JSONObject().put("return_code", 1).put("data", data);
        });

        // WeChat login: the auth code from the WeChat client, exchanged for WeChat tokens and the
        // system account linked to the WeChat account (made on the first login: status 1 with its
        // generated password; status 2 afterwards).
        s.api("http", r -> {
            String code = r.param("code", "");
            if (code.isEmpty() || !s.usedCodes.add(code)) {
                return wechatError(40029, "invalid code");
            }
            WeChatAccount wechat = s.wechat;
            User user = s.userByOpenid(wechat.openid);
            int status = 2;
            if (user == null) {
                status = 1;
                String username;
                do {
                    username = "wx" + (100000 + s.random.nextInt(900000));
                } while (s.users.containsKey(username));
                user = s.addUser(username, String.valueOf(100000 + s.random.nextInt(900000)));
                user.openid = wechat.openid;
                user.nickname = wechat.nickname;
                user.mtId = r.param("mt_id");
                user.agentTag = r.param("agent_tag");
            }
            JSONObject reply = s.account(user, s.newWebToken(user)).put("status", status);
            JSONObject tokens = wechatTokens(s, wechat.openid, s.newToken());
            for (Iterator<String> keys = tokens.keys(); keys.hasNext();) {
                String key = keys.next();
                reply.put(key, tokens.get(key));
            }
            return status == 1 ? reply.put("password", user.password) : reply;
        });

        s.api("weixinuser_register/index", r -> {
            User user = s.userByOpenid(r.param("openid", ""));
            if (user == null) {
                return status(-1, "微信用户不存在");
            }
            user.nickname = r.param("nickname", "");
            user.headimgurl = r.param("headimgurl", "");
            return status(1, "ok");
        });

        // WeChat's OAuth host.
        s.on("/sns/auth", r -> {
            JSONObject[] error = new JSONObject[1];
            return accessOwner(s, r, error) == null ? error[0] : wechatError(0, "ok");
        });

        s.on("/sns/userinfo", r -> {
            JSONObject[] error = new JSONObject[1];
            String openid = accessOwner(s, r, error);
            if (openid == null) {
                return error[0];
            }
            WeChatAccount a = s.wechatAccounts.get(openid);
            return new JSONObject().put("openid", a.openid).put("nickname", a.nickname).put("sex", a.sex)
                    .put("language", a.language).put("city", a.city).put("province", a.province)
                    .put("country", a.country).put("headimgurl", a.headimgurl)
                    .put("privilege", new JSONArray()).put("unionid", a.unionid);
        });

        s.on("/sns/oauth2/refresh_token", r -> {
            String refreshToken = r.param("refresh_token", "");
            String openid = s.refreshTokens.get(refreshToken);
            // No appid is read here, while WeChat's real endpoint also requires and checks one.
            if (openid == null || !"refresh_token".equals(r.param("grant_type"))) {
                return wechatError(40030, "invalid refresh_token");
            }
            return wechatTokens(s, openid, refreshToken);
        });
    }
}
