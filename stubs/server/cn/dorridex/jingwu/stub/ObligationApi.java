package cn.dorridex.jingwu.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the server's 南湖义警 calls. "obligations" are volunteer applications (status 2
 * waiting, 1 approved, 3 rejected; activity_id names the activity); "activities" are volunteer
 * activities. _obligationwaitlist_001 lists applications (status 1 asks for every handled one),
 * _obligationlistinfo_001 gives one with its activity, _obligationauditingwait_001 reviews it,
 * _appobligation_001 lists activities (joinnumber counts approved applications, timestatus
 * 1 running / 2 not started / 3 ended), _appobligationadd_001 creates one.
 */
class ObligationApi {

    static void register(final StubServer s) {
        s.on("_obligationwaitlist_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                String status = c.require("status");
                List<JsonObject> rows = new ArrayList<JsonObject>();
                for (JsonObject o : c.store.where("obligations")) {
                    String st = Store.str(o, "status");
                    if (st.equals(status) || "1".equals(status) && "3".equals(st)) {
                        rows.add(o);
                    }
                }
                return Store.page(ForeignerApi.newestFirst(rows), c.param("page"), c.param("size"));
            }
        });
        s.on("_obligationlistinfo_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                synchronized (c.store) {
                    JsonObject rec = application(c);
                    JsonObject act = activity(c.store, Store.str(rec, "activity_id"));
                    JsonObject info = new JsonObject();
                    info.addProperty("img", act.getAsJsonArray("img").size() > 0
                            ? act.getAsJsonArray("img").get(0).getAsString() : "");
                    info.add("name", act.get("name"));
                    info.add("author", act.get("author"));
                    info.add("start_time", act.get("start_time"));
                    info.addProperty("timestatus", Store.str(act, "timestatus"));
                    JsonObject data = new JsonObject();
                    data.add("listinfo", rec.deepCopy());
                    data.add("activeinfo", info);
                    return data;
                }
            }
        });
        s.on("_obligationauditingwait_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                synchronized (c.store) {
                    JsonObject rec = application(c);
                    String status = c.require("status");
                    if (!"2".equals(Store.str(rec, "status"))) {
                        throw new StubServer.Fail(400, "该申请已审核");
                    }
                    if (!"1".equals(status) && !"3".equals(status)) {
                        throw new StubServer.Fail(400, "状态错误");
                    }
                    rec.addProperty("remark", c.require("remark"));
                    rec.add("handle_img", media(s, c.param("img")));
                    rec.addProperty("status", status);
                    return null;
                }
            }
        });
        s.on("_appobligation_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                synchronized (c.store) {
                    JsonArray out = Store.page(ForeignerApi.newestFirst(c.store.all("activities")),
                            c.param("page"), c.param("size"));
                    for (JsonElement e : out) {
                        activity(c.store, Store.str(e.getAsJsonObject(), "id"));
                    }
                    return out;
                }
            }
        });
        s.on("_appobligationadd_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                JsonObject room = c.store.find("rooms", c.require("room_id"));
                JsonObject station = c.store.find("stations", c.require("station_id"));
                if (room == null || station == null || !Store.str(room, "station_id").equals(Store.str(station, "id"))) {
                    throw new StubServer.Fail(400, "警务室不属于该派出所");
                }
                String start = ForeignerApi.minutes(c.require("start_time"));
                String end = ForeignerApi.minutes(c.require("end_time"));
                if (start.compareTo(end) >= 0) {
                    throw new StubServer.Fail(400, "开始时间不得晚于结束时间");
                }
                int number;
                try {
                    number = Integer.parseInt(c.require("number"));
                } catch (NumberFormatException e) {
                    number = 0;
                }
                if (number <= 0) {
                    throw new StubServer.Fail(400, "所需人数必须大于0");
                }
                JsonObject rec = new JsonObject();
                rec.addProperty("name", c.require("name"));
                rec.addProperty("content", c.require("content"));
                rec.addProperty("address", c.require("address"));
                rec.addProperty("number", String.valueOf(number));
                rec.addProperty("start_time", start);
                rec.addProperty("end_time", end);
                rec.addProperty("station_id", Store.str(station, "id"));
                rec.addProperty("station_name", Store.str(station, "name"));
                rec.addProperty("room_id", Store.str(room, "id"));
                rec.addProperty("room_name", Store.str(room, "name"));
                rec.addProperty("author", Store.str(c.user, "nickname"));
                rec.addProperty("create_time", now());
                rec.add("img", media(s, c.param("img")));
                c.store.insert("activities", rec);
                return null;
            }
        });
    }

    private static JsonObject application(StubServer.Call c) {
        JsonObject rec = c.store.find("obligations", c.require("id"));
        if (rec == null) {
            throw new StubServer.Fail(400, "申请不存在");
        }
        return rec;
    }

    /** The activity with its computed joinnumber and timestatus. */
    private static JsonObject activity(Store store, String id) {
        JsonObject act = store.find("activities", id);
        if (act == null) {
            throw new StubServer.Fail(400, "活动不存在");
        }
        String now = now();
        act.addProperty("joinnumber", String.valueOf(store.count("obligations", "activity_id", id, "status", "1")));
        act.addProperty("timestatus", now.compareTo(Store.str(act, "start_time")) < 0 ? "2"
                : now.compareTo(Store.str(act, "end_time")) < 0 ? "1" : "3");
        return act;
    }

    /** A comma list of Base64 images as served URLs. */
    private static JsonArray media(StubServer s, String imgs) {
        JsonArray out = new JsonArray();
        for (String img : imgs.split(",")) {
            if (!img.isEmpty()) {
                out.add(s.saveMedia(img, ".jpg"));
            }
        }
        return out;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }
}
