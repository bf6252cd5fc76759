package com.ld.track.auto.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.ToggleButton;

import com.ld.sdk.util.LDLog;
import com.ld.sdk.util.ResIdManager;
import com.ld.track.auto.target.TrackTarget;
import com.ld.track.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds click properties for a tracked view and merges them into the caller's properties. These
 * are view_id and view_type, then page properties from the view's activity and fragment, then any
 * JSONObject in the view's properties tag. Each source is merged into one object in that order,
 * which then goes into the caller's properties through mergeDistinctProperty. A null return tells
 * the caller to skip the view.
 */
public class ViewInfoUtils {

    /**
     * 将控件、所在 Activity 和 Fragment 的属性合并到 properties 中；控件不需要采集时返回 null
     */
    public static JSONObject getViewProperties(TrackTarget target, JSONObject properties, boolean applyToTitle) {
        // Without a view, the properties come back unchanged rather than null.
        if (target.view == null) {
            return properties;
        }
        try {
            if (!isTrackable(target.view, applyToTitle)) {
                return null;
            }

            Context context = target.view.getContext();

            JSONObject viewPropertiesJson = new JSONObject();

            String viewId = ViewUtils.getViewId(target.view);
            // view_id is added only when non-empty, while view_type is always added.
            if (!TextUtils.isEmpty(viewId)) {
                viewPropertiesJson.put("view_id", viewId);
            }
            viewPropertiesJson.put("view_type", ViewUtils.getViewType(target.view));

            Activity activity;
            // An activity or fragment given in the target is preferred over looking it up from the
            // view.
            if (target.activity != null) {
                activity = target.activity;
            } else {
                activity = ViewUtils.getActivityFromView(context, target.view);
            }
            if (activity != null) {
                JSONUtils.mergeJSONObject(PageInfoUtils.getObjectProperties(activity), viewPropertiesJson);
            }

            Object fragment;
            if (target.fragment != null) {
                fragment = target.fragment;
            } else {
                fragment = FragmentUtils.findFragment(target.view, activity);
            }
            if (fragment != null) {
                JSONUtils.mergeJSONObject(PageInfoUtils.getObjectProperties(fragment), viewPropertiesJson);
            }

            JSONObject tagProperties = (JSONObject) target.view.getTag(
                    ResIdManager.getId(target.view.getContext(), "ld_track_tag_view_properties"));
            if (tagProperties != null) {
                JSONUtils.mergeJSONObject(tagProperties, viewPropertiesJson);
            }

            JSONUtils.mergeDistinctProperty(viewPropertiesJson, properties);
        } catch (JSONException e) {
            LDLog.e(e);
        }
        return properties;
    }

    /**
     * Compound buttons, such as check boxes, radio buttons and toggles, and rating bars count only
     * when applyToTitle is true; every other view is trackable.
     */
    static boolean isTrackable(View view, boolean applyToTitle) {
        if (view instanceof CheckBox) {
            return applyToTitle;
        }
        if (view instanceof RadioButton) {
            return applyToTitle;
        }
        if (view instanceof ToggleButton) {
            return applyToTitle;
        }
        if (view instanceof CompoundButton) {
            return applyToTitle;
        }
        if (view instanceof RatingBar) {
            return applyToTitle;
        }
        return true;
    }
}
