/*
 * Finds a view's Activity by walking context wrappers, and describes a view by its resource id
 * name and its class name.
 */
package com.ld.track.auto.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

public class ViewUtils {
    public static Activity getActivityFromView(Context context, View view) {
        // An explicit context takes priority over the view's own. If both are null the loop never
        // runs and null is returned.
        Context ctx = context != null ? context : view == null ? null : view.getContext();
        // Peels off ContextWrapper layers, such as themed wrappers, until an Activity appears. An
        // Application or other base that is not an Activity ends the walk with null.
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

    /**
     * The entry name of the view's id, or null when it has none.
     */
    public static String getViewId(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            // Ids made at runtime, for example with View.generateViewId, have no entry name. The
            // lookup throws for them, and the catch turns that into null.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    public static String getViewType(View view) {
        return view.getClass().getName();
    }
}
