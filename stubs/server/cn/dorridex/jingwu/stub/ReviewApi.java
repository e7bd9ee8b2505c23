package cn.dorridex.jingwu.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the server's review lists and reviews (JingqingFragment and its detail screens).
 * Lists page (1-based page/size) and filter by status: "2" waiting, "1" handled (approved "1" and
 * rejected "3"). Collections: alarms, workers, stays, tenants, enterprisecerts, landlordcerts,
 * hotelcerts, and users (status "2" is a waiting registration). Reviews set status 1 or 3;
 * _looklog_001 marks a waiting registration seen (status 1).
 */
class ReviewApi {

    static void register(final StubServer s) {
        list(s, "_alarm_list_001", "alarms");
        list(s, "_unitstafflist_001", "workers");
        list(s, "_staylist_001", "stays");
        list(s, "_tenantlist_001", "tenants");
        list(s, "_enterpriselist_001", "enterprisecerts");
        list(s, "_landlordlist_001", "landlordcerts");
        list(s, "_hotellist_001", "hotelcerts");
        s.on("_user_wait_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                synchronized (c.store) {
                    // people pickers (with a level) take approved users only
                    List<JsonObject> users = c.params.containsKey("level")
                            ? c.store.where("users", "status", c.require("status"))
                            : byStatus(c.store.all("users"), c.param("status"));
                    List<JsonObject> rows = new ArrayList<JsonObject>();
                    for (JsonObject u : users) {
                        if (matches(u, c, "level", "station_id", "room_id", "village_id")) {
                            rows.add(u);
                        }
                    }
                    JsonArray out = Store.page(rows, c.param("page"), c.param("size")).deepCopy();
                    for (JsonElement e : out) {
                        JsonObject u = e.getAsJsonObject();
                        u.remove("login_pwd");
                        if (Store.str(u, "level_name").isEmpty()) {
                            u.addProperty("level_name", levelName(u));
                        }
                    }
                    return out;
                }
            }
        });
        s.on("_looklog_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                JsonObject rec = record(c, "1".equals(c.require("type")) ? "workers" : "tenants");
                if ("2".equals(Store.str(rec, "status"))) {
                    rec.addProperty("status", "1");
                }
                return null;
            }
        });
        s.on("_stayauth_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                JsonObject rec = record(c, "stays");
                rec.addProperty("status", decision(c));
                if (!c.param("code").isEmpty()) {
                    rec.addProperty("code", c.param("code"));
                }
                if (!c.param("img").isEmpty()) {
                    rec.addProperty("audit_img", s.saveMedia(c.param("img"), ".jpg"));
                }
                return null;
            }
        });
        s.on("_certauthing_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                String type = c.require("type");
                String name = "1".equals(type) ? "enterprisecerts" : "2".equals(type) ? "landlordcerts"
                        : "3".equals(type) ? "hotelcerts" : null;
                if (name == null) {
                    throw new StubServer.Fail(400, "认证类型错误");
                }
                record(c, name).addProperty("status", decision(c));
                return null;
            }
        });
        s.on("_user_auditing_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                record(c, "users").addProperty("status", decision(c));
                return null;
            }
        });
    }

    private static void list(StubServer s, String apiCode, final String collection) {
        s.on(apiCode, new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                synchronized (c.store) {
                    JsonArray out = Store.page(byStatus(c.store.all(collection), c.param("status")),
                            c.param("page"), c.param("size")).deepCopy();
                    for (JsonElement e : out) {
                        JsonObject row = e.getAsJsonObject();
                        // the list shows one picture; the log belongs to the detail
                        if (row.has("alarm_img") && row.get("alarm_img").isJsonArray()) {
                            JsonArray imgs = row.getAsJsonArray("alarm_img");
                            row.addProperty("alarm_img", imgs.size() > 0 ? imgs.get(0).getAsString() : "");
                        }
                        row.remove("alarmlog");
                    }
                    return out;
                }
            }
        });
    }

    /** "1" (handled) takes approved and rejected records; other values match exactly; "" takes all. */
    private static List<JsonObject> byStatus(List<JsonObject> all, String status) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject o : all) {
            String st = Store.str(o, "status");
            if (status.isEmpty() || st.equals(status) || ("1".equals(status) && "3".equals(st))) {
                out.add(o);
            }
        }
        return out;
    }

    private static boolean matches(JsonObject o, StubServer.Call c, String... fields) {
        for (String f : fields) {
            if (!c.param(f).isEmpty() && !c.param(f).equals(Store.str(o, f))) {
                return false;
            }
        }
        return true;
    }

    private static String levelName(JsonObject u) {
        switch (Store.str(u, "level")) {
            case "1":
                return "派出所";
            case "2":
                return "民警";
            case "3":
                return "协辅警";
            case "4":
                return "公安局管理员";
            case "5":
                return Store.str(u, "work_range").isEmpty() ? "群防群治" : "物业保安";
            default:
                return "";
        }
    }

    private static JsonObject record(StubServer.Call c, String collection) {
        JsonObject rec = c.store.find(collection, c.require("id"));
        if (rec == null) {
            throw new StubServer.Fail(400, "记录不存在");
        }
        return rec;
    }

    /** A review's status: "1" approve or "3" reject. */
    private static String decision(StubServer.Call c) {
        String status = c.require("status");
        if (!"1".equals(status) && !"3".equals(status)) {
            throw new StubServer.Fail(400, "审核状态错误");
        }
        return status;
    }
}
