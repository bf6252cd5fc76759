/*
 * Reports the app's version code and the device's API level, model and brand.
 */
package com.ld.sdk.util;

import android.content.pm.PackageInfo;
import android.os.Build;

public class LDDeviceUtils {
    public static String getAppVersionCode() {
        try {
            PackageInfo info = LDUtil.getApp().getPackageManager().getPackageInfo(LDUtil.getApp().getPackageName(), 0);
            // The version code is returned as text; any failure, including a null app before init,
            // yields an empty string.
            return String.valueOf(info.versionCode);
        } catch (Exception e) {
            return "";
        }
    }

    public static int getSDKVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }
}
