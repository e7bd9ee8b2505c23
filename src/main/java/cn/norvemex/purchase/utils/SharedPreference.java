/*
 * Keeps user strings in one private preferences file and boolean settings in another. saveUserData
 * flattens a LoginData through Gson into string entries under its JSON names, and getUserData
 * rebuilds it by turning every stored entry back into a JSON string property. clearUserData wipes
 * the user file and the "offwork" setting; every write uses commit, so it is done when the call
 * returns.
 */
package cn.norvemex.purchase.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import cn.norvemex.purchase.domain.LoginData;

/**
 * String values belong to the user (LoginData members under their JSON names, e.g. "userToken",
 * "avatar_url"); boolean settings ("is_wifi", "is_login", "offwork") are kept apart, and the
 * duty state "offwork" goes with clearUserData.
 */
public class SharedPreference {
    private static final String USER = "jingwu_user";
    private static final String SETTINGS = "jingwu_settings";

    private static SharedPreferences sp(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // A missing key reads as "".
        return sp(context, USER).getString(key, "");
    }

    public static void saveToSP(Context context, String key, String value) {
        sp(context, USER).edit().putString(key, value).commit();
    }

    public static void saveToSP(Context context, String key, boolean value) {
        sp(context, SETTINGS).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return sp(context, SETTINGS).getBoolean(key, def);
    }

    public static LoginData getUserData(Context context) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, ?> e : sp(context, USER).getAll().entrySet()) {
            // Every value becomes a JSON string; Gson parses such strings into numeric fields as
            // needed, so "5" fills an int field with 5.
            json.addProperty(e.getKey(), String.valueOf(e.getValue()));
        }
        return new Gson().fromJson(json, LoginData.class);
    }

    public static void saveUserData(Context context, LoginData data) {
        // Clearing first drops fields that are now null, which Gson leaves out of the tree,
        // instead of keeping their old values.
        SharedPreferences.Editor editor = sp(context, USER).edit().clear();
        for (Map.Entry<String, JsonElement> e : new Gson().toJsonTree(data).getAsJsonObject().entrySet()) {
            // Only primitives are stored; nested objects and arrays are skipped.
            if (e.getValue().isJsonPrimitive()) {
                editor.putString(e.getKey(), e.getValue().getAsString());
            }
        }
        editor.commit();
    }

    public static void clearUserData(Context context) {
        sp(context, USER).edit().clear().commit();
        // "offwork" lives in the settings file, so it must be removed there separately.
        sp(context, SETTINGS).edit().remove("offwork").commit();
    }
}
