package cn.dorridex.jingwu.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the server's foreigner registration (外籍登记) calls, over the "foreigners"
 * collection: _foreignerslist_001 (by status and member_status, newest first) and
 * _foreignersauthing_001 (status 3 books a home visit and waits for the foreigner's confirmation,
 * member_status "1"; status 1 closes the record with its handling data). A confirmed visit has
 * member_status "2". handle_user and handle_user_phone travel as station_name and room_name.
 */
class ForeignerApi {

    static void register(StubServer s) {
        s.on("_foreignerslist_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                return Store.page(newestFirst(c.store.where("foreigners", "status", c.param("status"),
                        "member_status", c.param("member_status"))), c.param("page"), c.param("size"));
            }
        });
        s.on("_foreignersauthing_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                synchronized (c.store) {
                    JsonObject rec = c.store.find("foreigners", c.require("id"));
                    if (rec == null) {
                        throw new StubServer.Fail(400, "登记记录不存在");
                    }
                    String status = c.require("status");
                    if ("1".equals(Store.str(rec, "status"))) {
                        throw new StubServer.Fail(400, "该登记已处理");
                    }
                    if ("3".equals(status)) {
                        rec.addProperty("appointment_time", minutes(c.require("appointment_time")));
                        rec.addProperty("appointment_user", c.require("appointment_user"));
                        rec.addProperty("appointment_user_phone", c.require("appointment_user_phone"));
                        rec.addProperty("member_status", "1");
                    } else if ("1".equals(status)) {
                        JsonObject room = c.store.find("rooms", c.require("handle_room_id"));
                        if (room == null || !Store.str(room, "station_id").equals(c.require("handle_station_id"))) {
                            throw new StubServer.Fail(400, "警务室不属于该派出所");
                        }
                        rec.addProperty("handle_time", c.require("handle_time"));
                        rec.addProperty("handle_station_id", c.param("handle_station_id"));
                        rec.addProperty("handle_room_id", c.param("handle_room_id"));
                        rec.addProperty("station_name", Store.str(c.user, "nickname"));
                        rec.addProperty("room_name", Store.str(c.user, "mobile"));
                    } else {
                        throw new StubServer.Fail(400, "状态错误");
                    }
                    rec.addProperty("status", status);
                    return null;
                }
            }
        });
    }

    static List<JsonObject> newestFirst(List<JsonObject> rows) {
        List<JsonObject> out = new ArrayList<JsonObject>(rows);
        Collections.reverse(out);
        return out;
    }

    /** "yyyy-MM-dd HH:mm[:ss]" as "yyyy-MM-dd HH:mm"; a 400 failure for anything else. */
    static String minutes(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time));
        } catch (ParseException e) {
            throw new StubServer.Fail(400, "时间格式错误");
        }
    }
}
