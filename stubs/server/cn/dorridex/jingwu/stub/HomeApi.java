package cn.dorridex.jingwu.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the server's home calls: _active_index_001 lists the "banners" (a seeded Base64
 * "img" becomes a served media img_url the first time; a to_url path is made absolute on this
 * server) and _certnum_001 counts the records still waiting (status "2") in each area's collection.
 */
class HomeApi {

    /** HomeNums field, collection it counts. */
    private static final String[][] COUNTS = {{"alarm", "alarms"}, {"worker", "workers"},
            {"tenant", "tenants"}, {"stay", "stays"}, {"foreigner", "foreigners"},
            {"enterprisecert", "enterprisecerts"}, {"landlordcert", "landlordcerts"},
            {"hotelcert", "hotelcerts"}, {"obligation", "obligations"}, {"user", "users"}};

    static void register(final StubServer s) {
        s.on("_active_index_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                synchronized (c.store) {
                    JsonArray out = new JsonArray();
                    for (JsonObject b : c.store.all("banners")) {
                        if (b.has("img")) {
                            b.addProperty("img_url", s.saveMedia(Store.str(b, "img"), ".png"));
                            b.remove("img");
                        }
                        JsonObject o = b.deepCopy();
                        if (Store.str(o, "to_url").startsWith("/")) {
                            o.addProperty("to_url", "http://127.0.0.1:" + s.getPort() + Store.str(o, "to_url"));
                        }
                        out.add(o);
                    }
                    return out;
                }
            }
        });
        s.on("_certnum_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                JsonObject nums = new JsonObject();
                for (String[] f : COUNTS) {
                    nums.addProperty(f[0], String.valueOf(c.store.count(f[1], "status", "2")));
                }
                return nums;
            }
        });
    }
}
