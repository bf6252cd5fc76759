package com.ld.track.auto;

import org.json.JSONObject;

/**
 * Implemented by an app's page (Activity or Fragment) to add its own properties to the events of
 * its views.
 */
public interface IPageAutoTracker {
    JSONObject getTrackProperties();
}
