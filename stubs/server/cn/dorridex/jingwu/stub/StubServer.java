package cn.dorridex.jingwu.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/*
 * Stand-in for the app's server (http://<jingwu.server>/Police_app/...), which cannot be had here.
 * It runs in-process on 127.0.0.1: POST /Police_app/api takes form fields, checks the "token"
 * signature (md5 of the sorted non-null params except token, "k=v&...&key=jingwu_app_secret"),
 * checks "userToken" for handlers that need a login, and dispatches on "apiCode" to a Handler.
 * Every answer is HTTP 200 with {"code":..,"msg":..,"data":..}. Records live in memory in
 * `store`, seeded from seed.json (each top-level array is a collection). Uploaded Base64 media kept
 * with saveMedia are served back by GET /Police_app/media/<name>.
 *
 * To add apiCodes: write a class in this package with a static register(StubServer s) that calls
 * s.on("_xxx_001", new Handler() {...}) for each code (override needsLogin() to return false for
 * public calls; throw new Fail(code, msg) for failures), then add one line for it in the
 * constructor below.
 */
public class StubServer {

    private static final String SECRET = "jingwu_app_secret";
    private static StubServer shared;

    public final Store store = new Store();
    private final Map<String, Handler> handlers = new HashMap<String, Handler>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, byte[]> media = new HashMap<String, byte[]>();
    private HttpServer http;

    public abstract static class Handler {
        /** Calls that work without a signed-in user override this with false. */
        public boolean needsLogin() {
            return true;
        }

        /** Returns the envelope's data (null for none). */
        public abstract JsonElement handle(Call call);
    }

    /** One request: its form params, the signed-in user (null for public calls) and the store. */
    public static class Call {
        public final Map<String, String> params;
        public final JsonObject user;
        public final Store store;

        Call(Map<String, String> params, JsonObject user, Store store) {
            this.params = params;
            this.user = user;
            this.store = store;
        }

        /** The param, or "" when absent. */
        public String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        /** The param; a 400 failure when absent or empty. */
        public String require(String name) {
            String v = param(name);
            if (v.isEmpty()) {
                throw new Fail(400, "缺少参数" + name);
            }
            return v;
        }
    }

    /** A failure answer: the envelope's code and msg. */
    public static class Fail extends RuntimeException {
        final int code;

        public Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public StubServer() {
        InputStream in = StubServer.class.getResourceAsStream("seed.json");
        store.load(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        // one line per handler class
        PlacesApi.register(this);
        ProfileApi.register(this);
        AccountApi.register(this);
        AlarmApi.register(this);
        SuggestApi.register(this);
        HomeApi.register(this);
        LianfangApi.register(this);
        ForeignerApi.register(this);
        ObligationApi.register(this);
        PatrolApi.register(this);
        BiaozhuApi.register(this);
        ReviewApi.register(this);
    }

    public void on(String apiCode, Handler handler) {
        handlers.put(apiCode, handler);
    }

    public synchronized String startSession(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, Store.str(user, "id"));
        return token;
    }

    public synchronized void endSession(String userToken) {
        sessions.remove(userToken);
    }

    /** Keeps uploaded Base64 content and returns the URL that serves it back ("" for none). */
    public synchronized String saveMedia(String base64, String ext) {
        if (base64 == null || base64.isEmpty()) {
            return "";
        }
        String name = "m" + (media.size() + 1) + ext;
        media.put(name, java.util.Base64.getMimeDecoder().decode(base64));
        return "http://127.0.0.1:" + getPort() + "/Police_app/media/" + name;
    }

    synchronized byte[] media(String name) {
        return media.get(name);
    }

    synchronized String sessionUser(String userToken) {
        return sessions.get(userToken);
    }

    public static StubServer start(int port) {
        final StubServer s = new StubServer();
        try {
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        s.http.createContext("/Police_app/api", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                reply(ex, "application/json; charset=utf-8", new Gson().toJson(s.answer(readForm(ex))));
            }
        });
        s.http.createContext("/Police_app/index.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                reply(ex, "text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"><title>更多</title></head>"
                        + "<body><h2>更多</h2><p>警务平台更多服务敬请期待。</p></body></html>");
            }
        });
        s.http.createContext("/Police_app/media/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = s.media(ex.getRequestURI().getPath().substring("/Police_app/media/".length()));
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    ex.getResponseBody().write(body);
                }
                ex.close();
            }
        });
        s.http.start();
        return s;
    }

    /** One server per JVM, with jingwu.server pointed at it. */
    public static synchronized StubServer startForTests() {
        if (shared == null) {
            shared = start(0);
        }
        System.setProperty("jingwu.server", "http://127.0.0.1:" + shared.getPort());
        return shared;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    JsonObject answer(Map<String, String> params) {
        JsonObject env = new JsonObject();
        try {
            if (!sign(params).equals(params.get("token"))) {
                throw new Fail(401, "签名错误");
            }
            Handler h = handlers.get(params.get("apiCode"));
            if (h == null) {
                throw new Fail(404, "未知接口" + params.get("apiCode"));
            }
            JsonObject user = null;
            if (h.needsLogin()) {
                String id = sessionUser(params.get("userToken"));
                user = id == null ? null : store.find("users", id);
                if (user == null) {
                    throw new Fail(403, "请重新登录");
                }
            }
            JsonElement data = h.handle(new Call(params, user, store));
            env.addProperty("code", 200);
            env.addProperty("msg", "成功");
            env.add("data", data);
        } catch (Fail f) {
            env.addProperty("code", f.code);
            env.addProperty("msg", f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            env.addProperty("code", 500);
            env.addProperty("msg", "服务器错误");
        }
        return env;
    }

    static String sign(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            if (!e.getKey().equals("token")) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest((sb + "key=" + SECRET).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : md5) {
                hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : buf.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void reply(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
