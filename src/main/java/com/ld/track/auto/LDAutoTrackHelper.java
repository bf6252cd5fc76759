/*
 * Gives static entry points for UI events such as tab switches, menu clicks, radio, dialog, list
 * and drawer actions, and view clicks. Each one forwards to AutoTrackDispatcher together with the
 * TrackTaskHelper singleton. Only the tab host and menu item calls are handed to PrilaLor's
 * executor, so they run later on another thread. The other calls run synchronously on the caller's
 * thread, and this class puts no catch around them.
 */
package com.ld.track.auto;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;

import com.ld.sdk.PrilaLor;
import com.ld.sdk.util.LDLog;
import com.ld.track.auto.dispatch.AutoTrackDispatcher;
import com.ld.track.task.TrackTaskHelper;

public class LDAutoTrackHelper {
    public static void trackTabHost(final String tabName) {
        try {
            // Submitting the task returns at once, and the dispatcher runs later; a failure to
            // submit is logged and the event is lost.
            PrilaLor.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    AutoTrackDispatcher.trackTabHost(TrackTaskHelper.getInstance(), tabName);
                }
            });
        } catch (Exception e) {
            LDLog.e(e);
        }
    }

    public static void trackTabLayoutSelected(Object tab, Object adapter) {
        AutoTrackDispatcher.trackTabLayoutSelected(TrackTaskHelper.getInstance(), tab, adapter);
    }

    public static void trackMenuItem(MenuItem item) {
        // A null object means the menu item is reported without an owning object.
        trackMenuItem(null, item);
    }

    public static void trackMenuItem(final Object object, final MenuItem item) {
        try {
            PrilaLor.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    AutoTrackDispatcher.trackMenuItem(TrackTaskHelper.getInstance(), object, item);
                }
            });
        } catch (Exception e) {
            LDLog.e(e);
        }
    }

    public static void trackRadioGroup(RadioGroup radioGroup, int checkedId) {
        AutoTrackDispatcher.trackRadioGroup(TrackTaskHelper.getInstance(), radioGroup, checkedId);
    }

    public static void trackDialog(DialogInterface dialogInterface, int which) {
        AutoTrackDispatcher.trackDialog(TrackTaskHelper.getInstance(), dialogInterface, which);
    }

    public static void trackAdapterView(AdapterView<?> parent, View view, int position) {
        AutoTrackDispatcher.trackAdapterView(TrackTaskHelper.getInstance(), parent, view, position);
    }

    public static void trackDrawerOpened(View drawerView) {
        AutoTrackDispatcher.trackDrawerOpened(TrackTaskHelper.getInstance(), drawerView);
    }

    public static void trackDrawerClosed(View drawerView) {
        AutoTrackDispatcher.trackDrawerClosed(TrackTaskHelper.getInstance(), drawerView);
    }

    public static void trackViewOnClick(View view) {
        // A null view returns early, before isPressed is read.
        if (view == null) {
            return;
        }
        // The pressed state is passed as the checkable flag, so a click made from code without a
        // press reports false.
        trackViewOnClick(view, view.isPressed());
    }

    public static void trackViewOnClick(View view, boolean checkable) {
        AutoTrackDispatcher.trackViewOnClick(TrackTaskHelper.getInstance(), view, checkable);
    }

    public static void track(String event, final String properties) {
        // The properties string is handed on exactly as received.
        AutoTrackDispatcher.track(TrackTaskHelper.getInstance(), event, properties);
    }
}
