package cn.dorridex.jingwu.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the server's 联防 calls. _joint_police_force_001 pages groups {name, list} of the
 * user's station's people: type 1 police (levels 1-3) by 警务室, type 2 community (level 5) by 小区,
 * narrowed by village_id and level when sent; a person's point is their newest track point and
 * is_green_point is "1" while on duty (the "offwork" _offwork_001 keeps, "1" = on duty).
 * _locus_list_001 returns the track of user_id on date (today when absent) from "locus" points
 * {user_id, date, time, latitude, longitude}; seed points without a date are today's.
 * _jingwushi_info_001 returns the user's 警务室 point and area from "jingwushi_areas" (id = room id).
 */
class LianfangApi {

    static void register(StubServer s) {
        String today = today();
        synchronized (s.store) {
            for (JsonObject p : s.store.all("locus")) {
                if (Store.str(p, "date").isEmpty()) {
                    p.addProperty("date", today);
                }
            }
        }
        s.on("_joint_police_force_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                String type = c.require("type");
                if (!type.equals("1") && !type.equals("2")) {
                    throw new StubServer.Fail(400, "参数错误type");
                }
                boolean police = type.equals("1");
                String groupBy = police ? "room" : "village";
                Map<String, JsonObject> groups = new LinkedHashMap<String, JsonObject>();
                synchronized (c.store) {
                    for (JsonObject u : c.store.where("users", "status", "1", "level", c.param("level"),
                            "station_id", Store.str(c.user, "station_id"), "village_id", police ? "" : c.param("village_id"))) {
                        if (police == Store.str(u, "level").equals("5")) {
                            continue;
                        }
                        JsonObject g = groups.get(Store.str(u, groupBy + "_id"));
                        if (g == null) {
                            g = new JsonObject();
                            g.addProperty("name", Store.str(u, groupBy + "_name"));
                            g.add("list", new JsonArray());
                            groups.put(Store.str(u, groupBy + "_id"), g);
                        }
                        g.getAsJsonArray("list").add(row(c.store, u));
                    }
                }
                return Store.page(new ArrayList<JsonObject>(groups.values()), c.param("page"), c.param("size"));
            }
        });
        s.on("_locus_list_001", new StubServer.Handler() {
            @Override
            public boolean needsLogin() {
                return false;
            }

            @Override
            public JsonElement handle(StubServer.Call c) {
                JsonObject u = c.store.find("users", c.require("user_id"));
                if (u == null) {
                    throw new StubServer.Fail(400, "用户不存在");
                }
                String date = c.param("date").isEmpty() ? today() : c.param("date");
                JsonObject track = new JsonObject();
                track.addProperty("nickname", Store.str(u, "nickname"));
                JsonArray locus = new JsonArray();
                for (JsonObject p : sorted(c.store.where("locus", "user_id", Store.str(u, "id"), "date", date))) {
                    JsonObject point = new JsonObject();
                    point.addProperty("latitude", Store.str(p, "latitude"));
                    point.addProperty("longitude", Store.str(p, "longitude"));
                    locus.add(point);
                    track.addProperty("lastlat", Store.str(p, "latitude"));
                    track.addProperty("lastlong", Store.str(p, "longitude"));
                }
                track.add("locus", locus);
                JsonArray out = new JsonArray();
                out.add(track);
                return out;
            }
        });
        s.on("_jingwushi_info_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                String room = Store.str(c.user, "room_id");
                JsonObject area = room.isEmpty() ? null : c.store.find("jingwushi_areas", room);
                return area == null ? new JsonObject() : area.deepCopy();
            }
        });
    }

    /** A person's row: the user's own fields, their newest point and the on-duty flag. */
    private static JsonObject row(Store store, JsonObject u) {
        JsonObject r = new JsonObject();
        for (String f : new String[]{"id", "avatar_url", "nickname", "mobile", "work_range"}) {
            r.addProperty(f, Store.str(u, f));
        }
        List<JsonObject> points = sorted(store.where("locus", "user_id", Store.str(u, "id")));
        if (!points.isEmpty()) {
            JsonObject last = points.get(points.size() - 1);
            r.addProperty("latitude", Store.str(last, "latitude"));
            r.addProperty("longitude", Store.str(last, "longitude"));
        }
        r.addProperty("is_green_point", Store.str(u, "offwork").equals("1") ? "1" : "0");
        return r;
    }

    /** Points oldest first, by date and time. */
    private static List<JsonObject> sorted(List<JsonObject> points) {
        Collections.sort(points, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return (Store.str(a, "date") + Store.str(a, "time")).compareTo(Store.str(b, "date") + Store.str(b, "time"));
            }
        });
        return points;
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
