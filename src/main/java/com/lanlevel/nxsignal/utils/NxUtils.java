/*
 * Static helpers used across the library: they turn org.json trees into plain maps and lists,
 * detect whether Unity's player class is on the classpath, judge phone versus tablet from the
 * activity held by NxAndroidHelper, and format UUIDs, stack traces and form-encoded bodies. They
 * share no state, and only isPhone reads anything set elsewhere.
 */
package com.lanlevel.nxsignal.utils;

import android.app.Activity;
import android.content.res.Configuration;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the library.
 */
public class NxUtils {

    private static final String UNITY_PLAYER_CLASS = "com.unity3d.player.UnityPlayer";

    /**
     * Nested objects become maps and arrays become lists. JSONObject.NULL becomes null, so a key
     * holding it counts as missing.
     */
    public static Map<String, Object> convertJSONObjectToMap(JSONObject jsonObject) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each value goes through convertJSONValue, which calls back here for inner objects,
            // so nesting of any depth becomes maps and lists.
            map.put(key, convertJSONValue(jsonObject.get(key)));
        }
        return map;
    }

    private static Object convertJSONValue(Object value) throws JSONException {
        // Checked before the instanceof tests because NULL is a sentinel object that matches
        // neither, and it would otherwise pass through unchanged.
        if (value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            return convertJSONObjectToMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            // Elements keep their order, and each element is converted in turn: the array [1,
            // {"a":null}] becomes the list [1, {a=null}].
            for (int i = 0; i < array.length(); i++) {
                list.add(convertJSONValue(array.get(i)));
            }
            return list;
        }
        // Strings, numbers and booleans come back exactly as org.json gave them.
        return value;
    }

    public static boolean isUnity() {
        try {
            // Only whether the class loads matters; the Class object is discarded.
            Class.forName(UNITY_PLAYER_CLASS);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Judged by the main activity's screen size: below large counts as a phone.
     */
    public static boolean isPhone() {
        Activity activity = NxAndroidHelper.getInstance().getMainActivity();
        // Before an activity has been set, the answer defaults to phone.
        if (activity == null) {
            return true;
        }
        // screenLayout packs several fields into one int, and the mask keeps only the size, so
        // SMALL and NORMAL give true while LARGE and XLARGE give false.
        int screenSize = activity.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize < Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }

    public static String getStackTraceAsString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Gives "k1=v1&k2=v2" with keys and values URL-encoded as UTF-8; a null value is sent empty.
     */
    public static String urlEncodeUTF8(Map<String, String> map) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // The separator is written before every entry except the first, so an empty map gives
            // an empty string.
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
