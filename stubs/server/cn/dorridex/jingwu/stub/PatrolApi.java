package cn.dorridex.jingwu.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the server's patrol (巡逻盘查, "patrols") and vehicle (车辆采集, "cars") calls:
 * _patrol_set_001 and _car_set_001 keep a record of the signed-in user, photos saved as media URLs
 * (the patrol voice stays Base64, as the app decodes it); _patrol_info_001 and _car_info_001 return
 * one record; _patrol_list_001 and _car_list_001 page the user's own records, newest first.
 */
class PatrolApi {

    static void register(final StubServer s) {
        s.on("_patrol_set_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                JsonObject rec = record(c, "is_have_id", "identification_num", "phone_num", "is_in_house",
                        "patorl_longitude", "patorl_latitude", "patorl_adress", "patorl_remarks", "patorl_voice",
                        "patorl_voice_length");
                c.require("identification_num");
                c.require("phone_num");
                rec.addProperty("patorl_id_image", s.saveMedia(c.require("patorl_id_image"), ".jpg"));
                rec.addProperty("patorl_person_image", s.saveMedia(c.require("patorl_person_image"), ".jpg"));
                JsonArray persons = c.param("pator_person_info").isEmpty() ? new JsonArray()
                        : JsonParser.parseString(c.param("pator_person_info")).getAsJsonArray();
                for (JsonElement p : persons) {
                    JsonObject person = p.getAsJsonObject();
                    person.addProperty("img", s.saveMedia(Store.str(person, "img"), ".jpg"));
                }
                rec.add("pator_person_info", persons);
                rec.addProperty("pator_person_num", String.valueOf(persons.size()));
                c.store.insert("patrols", rec);
                return null;
            }
        });
        s.on("_car_set_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                JsonObject rec = record(c, "car_number", "car_color", "car_longitude", "car_latitude", "car_adress",
                        "car_remarks");
                c.require("car_number");
                c.require("car_color");
                rec.addProperty("car_image", s.saveMedia(c.require("car_image"), ".jpg"));
                c.store.insert("cars", rec);
                return null;
            }
        });
        info(s, "_patrol_info_001", "patrols");
        info(s, "_car_info_001", "cars");
        list(s, "_patrol_list_001", "patrols");
        list(s, "_car_list_001", "cars");
    }

    /** A new record of the signed-in user with the given params copied. */
    private static JsonObject record(StubServer.Call c, String... fields) {
        JsonObject rec = new JsonObject();
        rec.addProperty("user_id", Store.str(c.user, "id"));
        rec.addProperty("nickname", Store.str(c.user, "nickname"));
        rec.addProperty("avatar_url", Store.str(c.user, "avatar_url"));
        rec.addProperty("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        for (String f : fields) {
            rec.addProperty(f, c.param(f));
        }
        return rec;
    }

    private static void info(StubServer s, String apiCode, final String collection) {
        s.on(apiCode, new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                JsonObject rec = c.store.find(collection, c.require("id"));
                if (rec == null) {
                    throw new StubServer.Fail(400, "记录不存在");
                }
                return rec.deepCopy();
            }
        });
    }

    private static void list(StubServer s, String apiCode, final String collection) {
        s.on(apiCode, new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                List<JsonObject> rows = c.store.where(collection, "user_id", Store.str(c.user, "id"));
                Collections.reverse(rows);
                return Store.page(rows, c.param("page"), c.param("size")).deepCopy();
            }
        });
    }
}
