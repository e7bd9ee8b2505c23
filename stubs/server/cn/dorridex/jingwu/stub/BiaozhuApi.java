package cn.dorridex.jingwu.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the server's map marks: sites (站点, collection "sites", site_* fields) and
 * population points (人口数量, "personnels", personnel_* fields). _siteset_001/_personnelset_001 add
 * a record (no id) or change one (id), keeping each Base64 image as media and each http URL as it
 * is; _sitedelete_001/_personneldelete_001 remove one. _personnellist_001 pages the user's station's
 * points, newest first; _sitelist_001 pages groups {name: 警务室 name, list: [sites]} of the
 * station's sites, each site also carrying latitude/longitude (its site point). A user without a
 * station (公安局管理员) sees every station's marks.
 */
class BiaozhuApi {

    static void register(final StubServer s) {
        s.on("_siteset_001", new Save(s, "sites", "site_", "site_name", "site_phone"));
        s.on("_personnelset_001", new Save(s, "personnels", "personnel_", "personnel_name", "personnel_num"));
        s.on("_sitedelete_001", new Remove("sites"));
        s.on("_personneldelete_001", new Remove("personnels"));
        s.on("_personnellist_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                return Store.page(mine(c, "personnels"), c.param("page"), c.param("size"));
            }
        });
        s.on("_sitelist_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                Map<String, JsonObject> groups = new LinkedHashMap<String, JsonObject>();
                for (JsonObject site : mine(c, "sites")) {
                    JsonObject g = groups.get(Store.str(site, "room_id"));
                    if (g == null) {
                        g = new JsonObject();
                        g.addProperty("name", Store.str(site, "room_name"));
                        g.add("list", new JsonArray());
                        groups.put(Store.str(site, "room_id"), g);
                    }
                    g.getAsJsonArray("list").add(site);
                }
                return Store.page(new ArrayList<JsonObject>(groups.values()), c.param("page"), c.param("size"));
            }
        });
    }

    /** The collection's records of the user's station (all without one), newest first. */
    private static List<JsonObject> mine(StubServer.Call c, String name) {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        synchronized (c.store) {
            for (JsonObject o : c.store.where(name, "station_id", Store.str(c.user, "station_id"))) {
                rows.add(o.deepCopy());
            }
        }
        Collections.reverse(rows);
        return rows;
    }

    private static class Save extends StubServer.Handler {
        private final StubServer s;
        private final String name, prefix;
        private final String[] required;

        Save(StubServer s, String name, String prefix, String... required) {
            this.s = s;
            this.name = name;
            this.prefix = prefix;
            this.required = required;
        }

        @Override
        public JsonElement handle(StubServer.Call c) {
            for (String r : required) {
                c.require(r);
            }
            c.require(prefix + "latitude");
            c.require(prefix + "longitude");
            JsonArray imgs = new JsonArray();
            for (String img : c.param(prefix + "img").split(",")) {
                if (img.startsWith("http")) {
                    imgs.add(img);
                } else if (!img.isEmpty()) {
                    imgs.add(s.saveMedia(img, ".jpg"));
                }
            }
            synchronized (c.store) {
                JsonObject rec;
                if (c.param("id").isEmpty()) {
                    rec = new JsonObject();
                    rec.addProperty("user_id", Store.str(c.user, "id"));
                    rec.addProperty("nickname", Store.str(c.user, "nickname"));
                    rec.addProperty("station_id", Store.str(c.user, "station_id"));
                    rec.addProperty("room_id", Store.str(c.user, "room_id"));
                    rec.addProperty("room_name", Store.str(c.user, "room_name"));
                    rec.addProperty("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                    c.store.insert(name, rec);
                } else {
                    rec = c.store.find(name, c.param("id"));
                    if (rec == null) {
                        throw new StubServer.Fail(400, "标注不存在");
                    }
                }
                for (Map.Entry<String, String> e : c.params.entrySet()) {
                    if (e.getKey().startsWith(prefix) || e.getKey().startsWith("location_")) {
                        rec.addProperty(e.getKey(), e.getValue());
                    }
                }
                rec.add(prefix + "img", imgs);
            }
            return null;
        }
    }

    private static class Remove extends StubServer.Handler {
        private final String name;

        Remove(String name) {
            this.name = name;
        }

        @Override
        public JsonElement handle(StubServer.Call c) {
            if (!c.store.delete(name, c.require("id"))) {
                throw new StubServer.Fail(400, "标注不存在");
            }
            return null;
        }
    }
}
