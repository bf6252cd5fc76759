/*
 * Static holder for the values that init reads from resources, the SDK's fixed version strings, a
 * test-mode flag taken from the app's debuggable bit, and one shared executor. Until setUp runs,
 * the strings keep their empty defaults and getApp returns null.
 */
package com.ld.sdk;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.ld.sdk.internal.LDCallback;
import com.ld.sdk.net.NetManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the SDK's init read: the application, the app's ids and key, and the shared executor.
 */
public class PrilaLor {
    /**
     * A cached pool creates threads as they are needed and reuses idle ones, with no upper bound.
     * PrilaLorManager runs every server request on it.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static Application app;
    private static String appId = "";
    private static String appKey = "";
    private static String channelId = "";
    private static String subChannelId = "";

    /**
     * Package-private; PrilaLorManager.init calls it only after checking that the app id and key
     * are non-empty.
     */
    static void setUp(Application application, String id, String key, String channel, String subChannel) {
        app = application;
        appId = id;
        appKey = key;
        channelId = channel;
        subChannelId = subChannel;
    }

    public static Application getApp() {
        return app;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getChannelId() {
        return channelId;
    }

    public static String getSubChannelId() {
        return subChannelId;
    }

    /**
     * The SDK build that the hot-update steps compare patches with.
     */
    public static String getSdkVersionCode() {
        return "31008";
    }

    public static String getOpenVersionCode() {
        return "3.1.8";
    }

    /**
     * Test mode follows the app's debuggable flag: test hosts and AppMetrica's logs.
     */
    public static boolean isTestMode() {
        // Returns false before setUp, because app is still null then.
        return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean getDebugLogEnable() {
        return isTestMode();
    }

    public static ExecutorService getExecutor() {
        return executor;
    }

    public static void trackEvent(LDTrackToken token, Bundle bundle, LDCallback<Boolean> callback) {
        // Hands both the name and the code to NetManager, together with the caller's callback.
        NetManager.getInstance().trackEvent(token.getTokenName(), token.getTokenCode(), bundle, callback);
    }
}
