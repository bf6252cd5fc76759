package com.ld.sdk.util;

import android.content.Context;
import android.text.TextUtils;

/**
 * Facts about the store that installed the app and the emulator it runs on. The emulator's facts
 * come from its system properties, which other devices do not have.
 */
public class PrilaLorUtils {
    private static final String LD_STORE_PACKAGE = "com.ld.store";

    public static boolean isLdStore(Context context) {
        try {
            return LD_STORE_PACKAGE.equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isLdPlayer() {
        return getEmulatorVersion() != null;
    }

    public static String getEmulatorVersion() {
        return systemProperty("ro.ld.player.version");
    }

    public static String getOpenId() {
        return systemProperty("ro.ld.player.openid");
    }

    public static String getEmulatorMac() {
        return systemProperty("ro.ld.player.mac");
    }

    private static String systemProperty(String key) {
        try {
            String value = (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, key);
            return TextUtils.isEmpty(value) ? null : value;
        } catch (Exception e) {
            return null;
        }
    }
}
