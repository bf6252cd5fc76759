/*
 * Names the source of a tracked event: a view and, when known, the Activity or Fragment that owns
 * it. fragment is an Object so that any fragment class fits.
 */
package com.ld.track.auto.target;

import android.app.Activity;
import android.view.View;

public class TrackTarget {
    public View view;
    public Activity activity;
    public Object fragment;

    public TrackTarget(View view) {
        this.view = view;
    }
}
