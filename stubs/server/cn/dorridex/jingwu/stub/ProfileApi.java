package cn.dorridex.jingwu.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * Stand-in for the server's own-account calls: _user_wait_list_001 (the signed-in user's record),
 * _offwork_001, _changeavatarurl_001, _sms_002 (a 4-digit code kept per phone in "sms_codes"),
 * _set_pwd_003 and _register_001 (a new user with status 2, waiting for review); the last two
 * take the phone's code once.
 */
class ProfileApi {

    private static final Random RANDOM = new Random();

    static void register(final StubServer s) {
        s.on("_user_wait_list_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                return withoutPwd(c.user);
            }
        });
        s.on("_offwork_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                String offwork = c.require("offwork");
                if (!offwork.equals("1") && !offwork.equals("2")) {
                    throw new StubServer.Fail(400, "参数错误offwork");
                }
                c.user.addProperty("offwork", offwork);
                return null;
            }
        });
        s.on("_changeavatarurl_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                String url = s.saveMedia(c.require("avatarurl"), ".jpg");
                c.user.addProperty("avatar_url", url);
                c.user.addProperty("img_url", url);
                return new JsonPrimitive(url);
            }
        });
        s.on("_sms_002", new Public() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                String mobile = c.require("mobile");
                JsonObject rec = c.store.findBy("sms_codes", "mobile", mobile);
                if (rec == null) {
                    rec = new JsonObject();
                    rec.addProperty("mobile", mobile);
                    c.store.insert("sms_codes", rec);
                }
                rec.addProperty("code", String.format("%04d", RANDOM.nextInt(10000)));
                return null;
            }
        });
        s.on("_set_pwd_003", new Public() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                JsonObject user = c.store.findBy("users", "mobile", c.require("mobile"));
                if (user == null) {
                    throw new StubServer.Fail(400, "该手机号未注册");
                }
                String pwd = c.require("newPwd");
                takeCode(c);
                user.addProperty("login_pwd", pwd);
                return withoutPwd(user);
            }
        });
        s.on("_register_001", new Public() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                String mobile = c.require("mobile");
                if (c.store.findBy("users", "mobile", mobile) != null) {
                    throw new StubServer.Fail(400, "该手机号已注册");
                }
                JsonObject u = new JsonObject();
                u.addProperty("level", c.param("level"));
                u.addProperty("mobile", mobile);
                u.addProperty("login_pwd", c.require("login_pwd"));
                u.addProperty("nickname", c.require("nickname"));
                takeCode(c);
                u.addProperty("status", "2");
                place(c, u, "station", "stations");
                place(c, u, "room", "rooms");
                place(c, u, "village", "villages");
                u.addProperty("police_number", c.param("police_number"));
                u.addProperty("work_range", c.param("work_range"));
                String url = s.saveMedia(c.param("avatar_url"), ".jpg");
                u.addProperty("avatar_url", url);
                u.addProperty("img_url", url);
                u.addProperty("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                c.store.insert("users", u);
                return null;
            }
        });
    }

    private abstract static class Public extends StubServer.Handler {
        @Override
        public boolean needsLogin() {
            return false;
        }
    }

    /** Checks the code sent to the phone and uses it up. */
    private static void takeCode(StubServer.Call c) {
        JsonObject rec = c.store.findBy("sms_codes", "mobile", c.require("mobile"));
        if (rec == null || !Store.str(rec, "code").equals(c.require("code"))) {
            throw new StubServer.Fail(400, "验证码错误");
        }
        c.store.delete("sms_codes", Store.str(rec, "id"));
    }

    /** Copies <kind>_id from the params and the name of that record as <kind>_name. */
    private static void place(StubServer.Call c, JsonObject u, String kind, String collection) {
        String id = c.param(kind + "_id");
        JsonObject rec = id.isEmpty() ? null : c.store.find(collection, id);
        u.addProperty(kind + "_id", id);
        u.addProperty(kind + "_name", rec == null ? "" : Store.str(rec, "name"));
    }

    private static JsonObject withoutPwd(JsonObject user) {
        JsonObject data = user.deepCopy();
        data.remove("login_pwd");
        return data;
    }
}
