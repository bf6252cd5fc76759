/*
 * A process-wide singleton over a private SharedPreferences file named ld_track_kv, opened through
 * the application that PrilaLor.getApp returns.
 */
package com.ld.track.data.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.ld.sdk.PrilaLor;

/**
 * The tracking module's own saved values.
 */
public class KeyValueStore {
    private static final KeyValueStore INSTANCE = new KeyValueStore();

    public static KeyValueStore getInstance() {
        return INSTANCE;
    }

    /**
     * The preferences are looked up on each call, not cached. The app is therefore needed only
     * when the store is first used, not when the class loads.
     */
    private SharedPreferences sp() {
        return PrilaLor.getApp().getSharedPreferences("ld_track_kv", Context.MODE_PRIVATE);
    }

    public String getString(String key, String def) {
        return sp().getString(key, def);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, and a following getString already sees the new
        // value from memory.
        sp().edit().putString(key, value).apply();
    }
}
