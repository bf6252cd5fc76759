/*
 * Gathers device and app facts for tracking. The three emulator values come from system properties
 * through PrilaLorUtils and are null on other devices. The app's name, package and version come
 * from the Context.
 */
package com.ld.track.utils;

import android.content.Context;

import com.ld.sdk.util.PrilaLorUtils;

public class DeviceInfoUtils {
    public static String getOpenId() {
        return PrilaLorUtils.getOpenId();
    }

    public static String getEmulatorMac() {
        return PrilaLorUtils.getEmulatorMac();
    }

    public static String getEmulatorVersion() {
        return PrilaLorUtils.getEmulatorVersion();
    }

    public static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppVersion(Context context) {
        try {
            // versionName can itself be null when the manifest sets none. The empty string is
            // returned only when the lookup throws.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
