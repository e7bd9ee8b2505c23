package cn.dorridex.jingwu.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the server's alarm (求助爆料) detail calls: _alarm_info_001 (the record with its
 * alarmlog) and _alarm_delegation_001 (hands the alarm to users: status 1 and a 委派人 log entry).
 */
class AlarmApi {

    static void register(StubServer s) {
        s.on("_alarm_info_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                synchronized (c.store) {
                    return alarm(c).deepCopy();
                }
            }
        });
        s.on("_alarm_delegation_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                synchronized (c.store) {
                    JsonObject alarm = alarm(c);
                    JsonArray users = new JsonArray();
                    for (String id : c.require("user_ids").split(",")) {
                        JsonObject u = c.store.find("users", id.trim());
                        if (u == null) {
                            throw new StubServer.Fail(400, "委派对象不存在");
                        }
                        JsonObject np = new JsonObject();
                        np.addProperty("name", Store.str(u, "nickname"));
                        np.addProperty("phone", Store.str(u, "mobile"));
                        users.add(np);
                    }
                    JsonObject log = new JsonObject();
                    log.addProperty("type", "3");
                    log.addProperty("username", Store.str(c.user, "nickname"));
                    log.addProperty("phone", Store.str(c.user, "mobile"));
                    log.addProperty("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                    log.add("delegation_user", users);
                    if (!alarm.has("alarmlog") || !alarm.get("alarmlog").isJsonArray()) {
                        alarm.add("alarmlog", new JsonArray());
                    }
                    alarm.getAsJsonArray("alarmlog").add(log);
                    alarm.addProperty("status", "1");
                    return null;
                }
            }
        });
    }

    private static JsonObject alarm(StubServer.Call c) {
        JsonObject alarm = c.store.find("alarms", c.require("id"));
        if (alarm == null) {
            throw new StubServer.Fail(400, "警情不存在");
        }
        return alarm;
    }
}
