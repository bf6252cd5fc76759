/*
 * Copies the properties that an IPageAutoTracker page supplies into a new JSONObject; a null
 * object, any other type, a null result or a failure gives an empty object.
 */
package com.ld.track.auto.utils;

import com.ld.sdk.util.LDLog;
import com.ld.track.auto.IPageAutoTracker;
import com.ld.track.utils.JSONUtils;

import org.json.JSONObject;

public class PageInfoUtils {

    public static JSONObject getObjectProperties(Object obj) {
        JSONObject properties = new JSONObject();
        try {
            if (obj instanceof IPageAutoTracker) {
                IPageAutoTracker autoTrackActivity = (IPageAutoTracker) obj;
                JSONObject jsonObject = autoTrackActivity.getTrackProperties();
                if (jsonObject != null) {
                    JSONUtils.mergeJSONObject(jsonObject, properties);
                }
            }
        } catch (Exception e) {
            LDLog.e(e);
        }
        return properties;
    }
}
