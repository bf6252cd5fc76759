package com.ld.sdk.util;

import android.content.Context;

/**
 * Looks resources up by name in the app's package; 0 when there is none.
 */
public class ResIdManager {
    public static int getId(Context context, String name) {
        return get(context, name, "id");
    }

    public static int getLayout(Context context, String name) {
        return get(context, name, "layout");
    }

    public static int getString(Context context, String name) {
        return get(context, name, "string");
    }

    private static int get(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
