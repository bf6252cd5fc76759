package com.ld.track.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class JSONUtils {
    /**
     * Copies every key of source into dest, replacing dest's values.
     */
    public static void mergeJSONObject(JSONObject source, JSONObject dest) throws JSONException {
        for (Iterator<String> it = source.keys(); it.hasNext(); ) {
            String key = it.next();
            dest.put(key, source.get(key));
        }
    }

    /**
     * Copies only the keys that dest lacks.
     */
    public static void mergeDistinctProperty(JSONObject source, JSONObject dest) throws JSONException {
        for (Iterator<String> it = source.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!dest.has(key)) {
                dest.put(key, source.get(key));
            }
        }
    }
}
