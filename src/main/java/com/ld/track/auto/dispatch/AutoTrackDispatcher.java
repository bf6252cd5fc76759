/*
 * Builds one "app_click" event for each tracked UI interaction. Each public entry works out an
 * element type, text and position, and may wrap the view and its page in a TrackTarget before
 * passing them to report. report writes element_type, element_content and element_position, lets
 * ViewInfoUtils extend or replace the properties from the target, and queues the result on the
 * TrackTaskHelper. A null result from ViewInfoUtils drops the event, and exceptions are logged,
 * never thrown. Tab objects are read by reflection, so no tab widget class is referenced directly.
 */
package com.ld.track.auto.dispatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ld.sdk.util.LDLog;
import com.ld.track.auto.target.TrackTarget;
import com.ld.track.auto.utils.FragmentUtils;
import com.ld.track.auto.utils.ViewInfoUtils;
import com.ld.track.task.TrackTaskHelper;

import org.json.JSONObject;

/**
 * Turns each auto-track entry into one "app_click" event and hands it to the TrackTaskHelper.
 */
public class AutoTrackDispatcher {
    private static final String APP_CLICK = "app_click";

    public static void trackTabHost(TrackTaskHelper helper, String tabName) {
        report(helper, "TabHost", tabName, -1, null, true);
    }

    public static void trackTabLayoutSelected(TrackTaskHelper helper, Object tab, Object adapter) {
        // The tab is read by reflection, so any tab with public no-argument getText and
        // getPosition methods works. A missing method gives null, which leaves out the content and
        // turns the position into -1, so it is omitted.
        Object text = call(tab, "getText");
        Object position = call(tab, "getPosition");
        report(helper, "TabLayout", text == null ? null : text.toString(),
                position instanceof Integer ? (Integer) position : -1, null, true);
    }

    public static void trackMenuItem(TrackTaskHelper helper, Object object, MenuItem item) {
        if (item == null) {
            return;
        }
        // This target has no view. Only the owning Activity or Fragment is set, so ViewInfoUtils
        // can take page properties from it.
        TrackTarget target = new TrackTarget(null);
        if (object instanceof Activity) {
            target.activity = (Activity) object;
        } else if (FragmentUtils.isFragment(object)) {
            target.fragment = object;
        }
        report(helper, "MenuItem", String.valueOf(item.getTitle()), -1, target, true);
    }

    public static void trackRadioGroup(TrackTaskHelper helper, RadioGroup radioGroup, int checkedId) {
        if (radioGroup == null) {
            return;
        }
        // findViewById may return null. indexOfChild(null) is then -1, so the position is left
        // out, and the target falls back to the group itself.
        View checked = radioGroup.findViewById(checkedId);
        report(helper, "RadioGroup", text(checked), radioGroup.indexOfChild(checked),
                new TrackTarget(checked != null ? checked : radioGroup), true);
    }

    public static void trackDialog(TrackTaskHelper helper, DialogInterface dialogInterface, int which) {
        // Only an AlertDialog exposes its buttons. which is either a DialogInterface.BUTTON_*
        // constant, which is negative so report omits it as a position, or a list index.
        Button button = dialogInterface instanceof AlertDialog ? ((AlertDialog) dialogInterface).getButton(which) : null;
        TrackTarget target = new TrackTarget(button);
        if (dialogInterface instanceof Dialog) {
            target.activity = ((Dialog) dialogInterface).getOwnerActivity();
        }
        report(helper, "Dialog", text(button), which, target, true);
    }

    public static void trackAdapterView(TrackTaskHelper helper, AdapterView<?> parent, View view, int position) {
        // The type is the AdapterView's concrete class name, for example android.widget.ListView.
        report(helper, parent == null ? "AdapterView" : parent.getClass().getName(), text(view), position,
                new TrackTarget(view), true);
    }

    public static void trackDrawerOpened(TrackTaskHelper helper, View drawerView) {
        report(helper, "DrawerLayout", "Open", -1, new TrackTarget(drawerView), true);
    }

    public static void trackDrawerClosed(TrackTaskHelper helper, View drawerView) {
        report(helper, "DrawerLayout", "Close", -1, new TrackTarget(drawerView), true);
    }

    public static void trackViewOnClick(TrackTaskHelper helper, View view, boolean checkable) {
        if (view == null) {
            return;
        }
        // checkable becomes report's applyToTitle flag, which is handed on to ViewInfoUtils.
        report(helper, view.getClass().getName(), text(view), -1, new TrackTarget(view), checkable);
    }

    /**
     * A custom event whose properties are the given JSON text.
     */
    public static void track(TrackTaskHelper helper, String event, String properties) {
        try {
            // A null properties string becomes an empty object. Malformed JSON throws
            // JSONException, which is logged, and the event is dropped. Custom events keep their
            // own name and skip ViewInfoUtils.
            helper.trackEvent(event, properties == null ? new JSONObject() : new JSONObject(properties));
        } catch (Exception e) {
            LDLog.e(e);
        }
    }

    private static void report(TrackTaskHelper helper, String type, String content, int position,
                               TrackTarget target, boolean applyToTitle) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("element_type", type);
            if (content != null) {
                properties.put("element_content", content);
            }
            // Entries with no position pass -1, so only real indexes of 0 or more become
            // element_position.
            if (position >= 0) {
                properties.put("element_position", position);
            }
            if (target != null) {
                // The returned object is what gets sent. It may be a different object, or null,
                // which the check below treats as "do not report".
                properties = ViewInfoUtils.getViewProperties(target, properties, applyToTitle);
            }
            if (properties != null) {
                helper.trackEvent(APP_CLICK, properties);
            }
        } catch (Exception e) {
            LDLog.e(e);
        }
    }

    private static String text(View view) {
        // String.valueOf turns a null getText into the text "null". Views that are not TextViews
        // give null content, which report leaves out.
        return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : null;
    }

    private static Object call(Object target, String method) {
        try {
            // getMethod finds only public methods, inherited ones included. A null target throws
            // NullPointerException, which the catch also turns into null.
            return target.getClass().getMethod(method).invoke(target);
        } catch (Exception e) {
            return null;
        }
    }
}
