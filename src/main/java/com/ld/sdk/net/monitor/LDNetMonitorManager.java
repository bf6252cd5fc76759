/*
 * Keeps the network-monitoring switch and settings for the whole process, refreshes the device's
 * public IPv4 and IPv6 addresses on a repeating main-looper timer, and turns each reported request
 * into a "net_request_event" tracking event. init saves the switch through LDSp so a later process
 * starts with the last value, then restarts the refresh loop. lookupPubIp reschedules itself until
 * a later init clears the queue. report reads the cached addresses, so events sent before the
 * first lookup finishes carry empty strings.
 */
package com.ld.sdk.net.monitor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ld.sdk.PrilaLor;
import com.ld.sdk.LDTrackToken;
import com.ld.sdk.net.monitor.pubip.PubIpLookup;
import com.ld.sdk.util.LDLog;
import com.ld.sdk.util.LDSp;
import com.ld.sdk.util.LDUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import okhttp3.Request;
import okhttp3.Response;

public class LDNetMonitorManager {
    private final static String KEY_MONITOR_ENABLE = "key_monitor_enable";
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mRunnable = this::lookupPubIp;
    private boolean enableNetMonitor;
    public long netMonitorDelayThreshold = 500;
    /**
     * In minutes; lookupPubIp turns the default 30 into 1,800,000 ms between refreshes.
     */
    public long netMonitorPubIpUpdateInterval = 30;//minutes
    public String publicIpv4 = "";
    public String publicIpv6 = "";

    private LDNetMonitorManager() {
        // Restores the switch saved by the last init, default false; the refresh loop still only
        // starts from init.
        enableNetMonitor = LDSp.getInstance(PrilaLor.getApp()).getBoolean(KEY_MONITOR_ENABLE, false);
    }

    public static LDNetMonitorManager getInstance() {
        return LDNetMonitorManager.SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        static final LDNetMonitorManager INSTANCE = new LDNetMonitorManager();
    }

    public void init(boolean enable, long delayThreshold, long pubIpUpdateInterval) {
        enableNetMonitor = enable;
        LDSp.getInstance(PrilaLor.getApp()).put(KEY_MONITOR_ENABLE, enable);
        netMonitorDelayThreshold = delayThreshold;
        netMonitorPubIpUpdateInterval = pubIpUpdateInterval;
        // Clears any queued run, so repeated init calls keep a single refresh loop and a disabling
        // init stops it.
        mHandler.removeCallbacksAndMessages(null);
        if (enableNetMonitor) {
            mHandler.post(mRunnable);
        }
    }

    public boolean isEnableNetMonitor() {
        return enableNetMonitor;
    }

    /**
     * Schedules the next run right after starting the asynchronous lookup, so the period stays
     * fixed even when a lookup is slow or fails.
     */
    private void lookupPubIp() {
        LDLog.d("LDNetMonitor lookupPubIp");
        PubIpLookup.lookupPublicIps((ipv4, ipv6) -> {
            // Both fields are overwritten each round, so a family that failed this time resets to
            // "" instead of keeping its old value.
            publicIpv4 = TextUtils.isEmpty(ipv4) ? "" : ipv4;
            publicIpv6 = TextUtils.isEmpty(ipv6) ? "" : ipv6;
        });
        mHandler.postDelayed(mRunnable, netMonitorPubIpUpdateInterval * 60 * 1000);
    }

    /**
     * request, response and throwable may each be null, which only leaves out their fields; start
     * and end are sent as given.
     */
    public void report(Request request, Response response, String path, long start, long end, Throwable throwable, String responseData) {
        // Everything is wrapped so that a failure while building or sending the event never
        // reaches the caller.
        try {
            LDLog.d("LDNetMonitor report duration " + (end - start));
            LDTrackToken token = new LDTrackToken();

            token.setTokenName("net_request_event");
            Bundle customArgs = new Bundle();

            customArgs.putString("request_url", path);
            customArgs.putString("public_ip_v4", publicIpv4);
            customArgs.putString("public_ip_v6", publicIpv6);
            customArgs.putLong("start_time", start);
            customArgs.putLong("end_time", end);

            customArgs.putBoolean("is_vpn", LDUtil.isVpnConnected());
            customArgs.putBoolean("is_proxy", LDUtil.isProxySet());
            customArgs.putBoolean("is_wifi_on", LDUtil.isWifiConnected());
            customArgs.putBoolean("is_mobile_on", LDUtil.isMobileConnected());
            if (request != null) {
                String requestId = request.header("requestId");
                // Falls back to the "request_id" header; with neither header set, "" is sent.
                if (TextUtils.isEmpty(requestId)) {
                    requestId = request.header("request_id");
                }
                customArgs.putString("request_id", TextUtils.isEmpty(requestId) ? "" : requestId);
            }

            // Any code other than 200, including other 2xx codes, adds the code and the body; a
            // 200 adds neither.
            if (response != null && response.code() != 200) {
                customArgs.putInt("http_response_code", response.code());
                customArgs.putString("http_response_data", TextUtils.isEmpty(responseData) ? "" : responseData);
            }

            if (throwable != null) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                PrintStream printStream = new PrintStream(outputStream);
                throwable.printStackTrace(printStream);
                String errorStr = outputStream.toString();
                customArgs.putString("http_error_data", errorStr);
            }

            PrilaLor.trackEvent(token, customArgs, null);

        } catch (Throwable ignore) {
        }
    }
}
