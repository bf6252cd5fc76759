/*
 * One SharedPreferences file, ld_sdk_sp, behind a lazily created singleton. Missing ints read as
 * 0, missing strings as an empty string, and missing booleans as the caller's default. Writes go
 * through apply, which updates memory at once and writes to disk in the background.
 */
package com.ld.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class LDSp {
    private static volatile LDSp instance;
    private final SharedPreferences sp;

    private LDSp(Context context) {
        // Takes the application context, so the singleton holds no Activity.
        sp = context.getApplicationContext().getSharedPreferences("ld_sdk_sp", Context.MODE_PRIVATE);
    }

    public static LDSp getInstance(Context context) {
        // Double-checked locking on the volatile field: only the first call's context is used, and
        // later ones are ignored.
        if (instance == null) {
            synchronized (LDSp.class) {
                if (instance == null) {
                    instance = new LDSp(context);
                }
            }
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean def) {
        return sp.getBoolean(key, def);
    }

    public int getInt(String key) {
        return sp.getInt(key, 0);
    }

    public String getString(String key) {
        return sp.getString(key, "");
    }

    public void put(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public void put(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public void put(String key, String value) {
        sp.edit().putString(key, value).apply();
    }
}
