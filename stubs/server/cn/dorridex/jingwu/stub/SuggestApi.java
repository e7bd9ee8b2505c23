package cn.dorridex.jingwu.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the server's feedback call _suggest_001: keeps each suggestion, with its sender,
 * in the "suggestions" collection.
 */
class SuggestApi {

    static void register(StubServer s) {
        s.on("_suggest_001", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call c) {
                JsonObject rec = new JsonObject();
                rec.addProperty("user_id", Store.str(c.user, "id"));
                rec.addProperty("content", c.require("content"));
                rec.addProperty("create_time", String.valueOf(System.currentTimeMillis()));
                c.store.insert("suggestions", rec);
                return null;
            }
        });
    }
}
