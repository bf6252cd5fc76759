/*
 * Forwards the SDK's plugin calls to the LDAppMetricaTrack singleton. init starts it with the key
 * given at construction. trackEvent turns each Bundle into a JSONObject and reports it under the
 * same event name.
 */
package com.ld.track;

import android.content.Context;
import android.os.Bundle;

import com.ld.sdk.NetPlugin;

import org.json.JSONObject;

/**
 * The SDK's tracking plugin: hands NetManager's events, by name, to LDAppMetricaTrack.
 */
public class LDAppMetricaPlugin implements NetPlugin {
    private final String appMetricaKey;

    public LDAppMetricaPlugin(String appMetricaKey) {
        this.appMetricaKey = appMetricaKey;
    }

    @Override
    public void init(Context context) {
        LDAppMetricaTrack.getInstance().init(appMetricaKey);
    }

    @Override
    public boolean useTokenName() {
        return true;
    }

    @Override
    public void trackEvent(String event, Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                try {
                    // wrap converts arrays, collections and maps to JSON values. A value it cannot
                    // convert becomes null, and put drops a null key. A put that throws is
                    // skipped, so one bad value never loses the whole event; a null bundle sends
                    // an empty object.
                    json.put(key, JSONObject.wrap(bundle.get(key)));
                } catch (Exception ignored) {
                }
            }
        }
        LDAppMetricaTrack.getInstance().reportEvent(event, json);
    }
}
