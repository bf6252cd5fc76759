/*
 * Callers on any thread queue events through the singleton, and one worker thread reports them to
 * LDAppMetricaTrack one at a time.
 */
package com.ld.track.task;

import com.ld.sdk.util.LDLog;
import com.ld.track.LDAppMetricaTrack;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reports tracked events to AppMetrica on its own thread, in the order they came.
 */
public class TrackTaskHelper {
    private static final TrackTaskHelper INSTANCE = new TrackTaskHelper();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static TrackTaskHelper getInstance() {
        return INSTANCE;
    }

    public void trackEvent(String event, JSONObject properties) {
        // The properties object is read later on the worker thread, so callers must not change it
        // after this call.
        executor.execute(() -> {
            try {
                LDAppMetricaTrack.getInstance().reportEvent(event, properties);
            } catch (Exception e) {
                LDLog.e(e);
            }
        });
    }
}
