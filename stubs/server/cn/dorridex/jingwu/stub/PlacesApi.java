package cn.dorridex.jingwu.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the server's public place lists, from the seed's stations, rooms and villages:
 * _police_stations_001, _jingwushi_001 (by station_id) and _villagelist_001 (by room_id).
 */
class PlacesApi {

    static void register(StubServer s) {
        list(s, "_police_stations_001", "stations", "");
        list(s, "_jingwushi_001", "rooms", "station_id");
        list(s, "_villagelist_001", "villages", "room_id");
    }

    /** Every record of collection whose filter field equals the param of that name (all when it is absent). */
    private static void list(StubServer s, String apiCode, final String collection, final String filter) {
        s.on(apiCode, new StubServer.Handler() {
            @Override
            public boolean needsLogin() {
                return false;
            }

            @Override
            public JsonElement handle(StubServer.Call c) {
                JsonArray out = new JsonArray();
                for (JsonObject o : c.store.where(collection, filter, c.param(filter))) {
                    out.add(o);
                }
                return out;
            }
        });
    }
}
