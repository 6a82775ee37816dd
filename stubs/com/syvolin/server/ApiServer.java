/*
 * Stand-in for the app's API server (MyConstance.HTTP_HOST + "/index.php/v11/...") and for WeChat's
 * OAuth host (MyConstance.GET_USER_INFO, CHECK_ACCESSTOKEN_VALID, REFRESH_TOKEN), neither of which can
 * be had: a small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that keeps users,
 * tokens and the other areas' data in memory. Every reply is computed from the request and that data.
 *
 * Start: ApiServer.start(), before com.syvolin.utils.MyConstance is loaded (its URLs are built at
 * class load). It listens on a free port and sets the system properties syvolin.http.host and
 * syvolin.weixin.host to its URL (url()); had MyConstance been loaded already, its URLs are pointed
 * here. Later calls return the running server.
 *
 * Adding endpoints (one file per area, in this package):
 *     final class PurchaseEndpoints {
 *         static void register(final ApiServer s) {
 *             s.api("orders_factory/post_pre_order", r -> ...);   // HTTP_HOST + "/index.php/v11/" + path
 *             s.on("/app/some/file", r -> ...);                 // any other path on this server
 *         }
 *     }
 * plus ONE line for it in register() below. A handler gets the Request (method, path, body, and the
 * query and form fields through param()) and returns the reply: a String (JSON or text), a
 * JSONObject/JSONArray, or byte[] (set request.contentType). Trailing "/" of paths are ignored.
 * Handlers run one at a time (synchronized on the server). Another host of the app (a URL literal
 * elsewhere) can read a system property that your register() sets to s.url().
 *
 * Data: users and web tokens live here (users, checkToken(username, webToken) for the User a request
 * speaks for, account(user, token) for the login fields with the rules encrypted by the token). Keep
 * an area's own data in fields of its class. A group or rule is granted only by data held here; tests
 * set it with user(name) (public fields), addUser(name, password), makeVip(name, days), expireWebToken(token),
 * expireAccessToken(token) and signInWeChat(nickname).
 */
package com.syvolin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.SecurityUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    public static final String API = "/index.php/v11/";
    public static final long WEB_TOKEN_SECONDS = 7 * 24 * 3600, ACCESS_TOKEN_SECONDS = 7200;

    private void register() {
        AccountEndpoints.register(this);
        PurchaseEndpoints.register(this);
        DocumentEndpoints.register(this);
        FontEndpoints.register(this);
        TemplateEndpoints.register(this);
        ImageSearchEndpoints.register(this);
        AdEndpoints.register(this);
    }

    public interface Endpoint {
        Object handle(Request request) throws Exception;
    }

    public static class Request {
        public final String method, path, body;
        public String contentType;
        private final Map<String, String> params = new HashMap<>();

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
            parse(query);
            parse(body);
        }

        private void parse(String form) {
            if (form == null) return;
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) continue;
                String value = pair.substring(eq + 1);
                try {
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (Exception e) {
                    // a raw value that isn't URL-encoded stays as sent
                }
                params.put(pair.substring(0, eq), value);
            }
        }

        /** The query or form field, or null. */
        public String param(String name) {
            return params.get(name);
        }

        public String param(String name, String missing) {
            String value = params.get(name);
            return value == null ? missing : value;
        }
    }

    /** A system account. groupId: 7 normal, 9 VIP (until endTime, in seconds), 10 agent; rules: the rights text (e.g. "56"). */
    public static class User {
        public String username, password, mtId, agentTag, openid, nickname = "", headimgurl = "";
        public int groupId = 7, fromTime = -1, endTime = -1;
        public String rules = "";

        /** A VIP whose period has ended is a normal user again, without its rules. */
        public boolean vipExpired() {
            return groupId == 9 && endTime < now();
        }

        public int group() {
            return vipExpired() ? 7 : groupId;
        }

        public String rules() {
            return vipExpired() ? "" : rules;
        }
    }

    /** A WeChat account as WeChat's OAuth host knows it; sex: 1 male, 2 female, 0 unknown. */
    public static class WeChatAccount {
        public String openid, unionid, nickname, language = "zh_CN", city = "", province = "", country = "", headimgurl = "";
        public int sex = 0;
    }

    /** A token held for a user name (web tokens) or an openid (WeChat access tokens). */
    static class Token {
        final String owner;
        long expires;

        Token(String owner, long seconds) {
            this.owner = owner;
            this.expires = now() + seconds;
        }
    }

    private static ApiServer running;
    private final HttpServer http;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    final SecureRandom random = new SecureRandom();

    public final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Token> webTokens = new HashMap<>();
    final Map<String, Token> accessTokens = new HashMap<>();
    final Map<String, String> refreshTokens = new HashMap<>();
    final Set<String> usedCodes = new HashSet<>();
    final Map<String, WeChatAccount> wechatAccounts = new HashMap<>();
    /** The account signed in on the (stand-in) WeChat client; its auth codes stand for it. */
    public WeChatAccount wechat;

    public static synchronized ApiServer start() throws IOException {
        if (running == null) {
            running = new ApiServer();
            System.setProperty("syvolin.http.host", running.url());
            System.setProperty("syvolin.weixin.host", running.url());
            pointMyConstanceHere(running.url());
            for (String name : System.getProperties().stringPropertyNames()) {
                if (running.url().equals(System.getProperty(name))) {
                    running.hostSettings.add(name);
                }
            }
        }
        // Another server (of another Robolectric sandbox) may have taken the host settings since.
        for (String name : running.hostSettings) {
            System.setProperty(name, running.url());
        }
        return running;
    }

    private final Set<String> hostSettings = new HashSet<>();

    /**
     * MyConstance builds its URLs at class load. If something loaded it before this server started
     * (an earlier test in the same Robolectric sandbox), its URLs name another host: point them here.
     */
    private static void pointMyConstanceHere(String url) {
        String apiHost = MyConstance.HTTP_HOST;
        String wechatHost = MyConstance.GET_USER_INFO.substring(0, MyConstance.GET_USER_INFO.indexOf("/sns/"));
        try {
            for (Field field : MyConstance.class.getFields()) {
                Object value = field.get(null);
                if (value instanceof String && ((String) value).startsWith(apiHost)) {
                    field.set(null, url + ((String) value).substring(apiHost.length()));
                } else if (value instanceof String && ((String) value).startsWith(wechatHost)) {
                    field.set(null, url + ((String) value).substring(wechatHost.length()));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private ApiServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "api-server");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::serve);
        signInWeChat("微信用户");
        register();
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Serves HTTP_HOST + "/index.php/v11/" + path. */
    public void api(String path, Endpoint endpoint) {
        on(API + path, endpoint);
    }

    public void on(String path, Endpoint endpoint) {
        endpoints.put(trim(path), endpoint);
    }

    private static String trim(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private void serve(HttpExchange exchange) throws IOException {
        int code = 200;
        byte[] out;
        String type = "text/html; charset=utf-8";
        try {
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Endpoint endpoint = endpoints.get(trim(request.path));
            Object reply;
            if (endpoint == null) {
                code = 404;
                reply = "no endpoint " + request.path;
            } else {
                synchronized (this) {
                    reply = endpoint.handle(request);
                }
            }
            if (reply instanceof byte[]) {
                out = (byte[]) reply;
                type = request.contentType != null ? request.contentType : "application/octet-stream";
            } else {
                String text = String.valueOf(reply);
                out = text.getBytes(StandardCharsets.UTF_8);
                if (text.startsWith("{") || text.startsWith("[")) type = "application/json; charset=utf-8";
            }
        } catch (Exception e) {
            code = 500;
            out = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    String newToken() {
        return String.format("%016x%016x", random.nextLong(), random.nextLong());
    }

    String newWebToken(User user) {
        String token = newToken();
        webTokens.put(token, new Token(user.username, WEB_TOKEN_SECONDS));
        return token;
    }

    /** The user the token was issued to, while it is valid; else null. */
    public synchronized User checkToken(String username, String webToken) {
        Token token = webTokens.get(webToken);
        return token == null || token.expires < now() || !token.owner.equals(username) ? null : users.get(username);
    }

    /** The login fields of a user, its rules encrypted keyed by the web token. */
    public JSONObject account(User user, String webToken) throws JSONException {
        return new JSONObject().put("web_token", webToken).put("username", user.username)
                .put("group_id", user.group()).put("from_time", user.fromTime).put("end_time", user.endTime)
                .put("rules", SecurityUtil.encrypt(user.rules(), webToken))
                .put("mt_id", user.mtId == null ? "" : user.mtId)
                .put("agent_tag", user.agentTag == null ? "" : user.agentTag);
    }

    User userByOpenid(String openid) {
        for (User user : users.values()) {
            if (openid.equals(user.openid)) return user;
        }
        return null;
    }

    // ---- test and area data ----

    public synchronized User user(String username) {
        return users.get(username);
    }

    /** A normal (group 7) account, as registering makes it. */
    public synchronized User addUser(String username, String password) {
        User user = new User();
        user.username = username;
        user.password = password;
        users.put(username, user);
        return user;
    }

    /** VIP (group 9) with the video right "56", from now for the given days. */
    public synchronized User makeVip(String username, int days) {
        User user = users.get(username);
        user.groupId = 9;
        user.rules = "40,41,42,43,56";
        user.fromTime = (int) now();
        user.endTime = (int) (now() + days * 24L * 3600);
        return user;
    }

    public synchronized void expireWebToken(String webToken) {
        webTokens.get(webToken).expires = 0;
    }

    public synchronized void expireAccessToken(String accessToken) {
        accessTokens.get(accessToken).expires = 0;
    }

    /** A new WeChat account becomes the one signed in on the WeChat client. */
    public synchronized WeChatAccount signInWeChat(String nickname) {
        WeChatAccount account = new WeChatAccount();
        account.openid = "o" + newToken().substring(0, 27);
        account.unionid = "u" + newToken().substring(0, 27);
        account.nickname = nickname;
        wechatAccounts.put(account.openid, account);
        wechat = account;
        return account;
    }
}
