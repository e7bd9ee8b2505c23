package cn.dorridex.jingwu.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stub server's records: named collections of JSON objects, each with a String "id".
 */
public class Store {

    private final Map<String, List<JsonObject>> collections = new HashMap<String, List<JsonObject>>();

    /** Adds each top-level array of seed as a collection of that name. */
    public synchronized void load(JsonObject seed) {
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            for (JsonElement rec : e.getValue().getAsJsonArray()) {
                all(e.getKey()).add(rec.getAsJsonObject());
            }
        }
    }

    /** The live collection (created empty when new). */
    public synchronized List<JsonObject> all(String name) {
        List<JsonObject> list = collections.get(name);
        if (list == null) {
            list = new ArrayList<JsonObject>();
            collections.put(name, list);
        }
        return list;
    }

    public synchronized JsonObject find(String name, String id) {
        return findBy(name, "id", id);
    }

    public synchronized JsonObject findBy(String name, String field, String value) {
        for (JsonObject o : all(name)) {
            if (str(o, field).equals(value)) {
                return o;
            }
        }
        return null;
    }

    /**
     * Records whose fields equal the given values, as pairs: where("x", "status", "1", "room_id", r).
     * A null or empty value matches every record.
     */
    public synchronized List<JsonObject> where(String name, String... fieldValues) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject o : all(name)) {
            boolean match = true;
            for (int i = 0; i + 1 < fieldValues.length; i += 2) {
                String v = fieldValues[i + 1];
                match &= v == null || v.isEmpty() || v.equals(str(o, fieldValues[i]));
            }
            if (match) {
                out.add(o);
            }
        }
        return out;
    }

    public synchronized int count(String name, String... fieldValues) {
        return where(name, fieldValues).size();
    }

    /** Adds rec, giving it the next free numeric id when it has none. */
    public synchronized JsonObject insert(String name, JsonObject rec) {
        if (str(rec, "id").isEmpty()) {
            int max = 0;
            for (JsonObject o : all(name)) {
                try {
                    max = Math.max(max, Integer.parseInt(str(o, "id")));
                } catch (NumberFormatException e) {
                    // a non-numeric id takes no part
                }
            }
            rec.addProperty("id", String.valueOf(max + 1));
        }
        all(name).add(rec);
        return rec;
    }

    public synchronized boolean delete(String name, String id) {
        return all(name).remove(find(name, id));
    }

    /** Page of rows; page is 1-based, size defaults to 10. */
    public static JsonArray page(List<JsonObject> rows, String page, String size) {
        int p = parse(page, 1), s = parse(size, 10);
        JsonArray out = new JsonArray();
        for (int i = (p - 1) * s; i >= 0 && i < rows.size() && i < p * s; i++) {
            out.add(rows.get(i));
        }
        return out;
    }

    /** The field as a String, "" when absent or null. */
    public static String str(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int parse(String s, int def) {
        try {
            return Math.max(1, Integer.parseInt(s));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
