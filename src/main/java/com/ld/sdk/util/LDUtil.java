/*
 * Static helpers shared by the SDK: main-thread dispatch, md5 as lowercase hex, Gson conversion,
 * and locale and network checks. getApp and the network checks depend on PrilaLor having been set
 * up; before that, the checks report false.
 */
package com.ld.sdk.util;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ld.sdk.PrilaLor;
import com.ld.sdk.bean.LDResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public class LDUtil {
    /**
     * Bound to the main looper once, when the class loads.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Application getApp() {
        return PrilaLor.getApp();
    }

    /**
     * Runs inline when already on the main thread, else posts to it.
     */
    public static void runMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static String genUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Hex md5 of the whole array, 32 characters long.
     */
    public static String md5(byte[] bytes) {
        return hex(digest().digest(bytes));
    }

    /**
     * Lowercase hex md5 of the file's content, or "" when it cannot be read.
     */
    public static String md5(File file) {
        MessageDigest digest = digest();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            // Reads in 8 KB chunks until read reports the end, so memory use does not grow with
            // the file's size.
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
        } catch (IOException e) {
            LDLog.e(e);
            // A missing file also lands here, because FileNotFoundException is an IOException.
            return "";
        }
        return hex(digest.digest());
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this failure is turned into an unchecked
            // error.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x formats a byte as unsigned, so -1 becomes "ff" and 10 becomes "0a".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static String toJson(Object object) {
        return new Gson().toJson(object);
    }

    public static <T> LDResult<T> toLDResult(String json, Class<T> dataClass) {
        // The parameterized type makes Gson parse data as dataClass instead of as a generic map.
        return new Gson().fromJson(json, TypeToken.getParameterized(LDResult.class, dataClass).getType());
    }

    /**
     * The device's language code, which names the store's area host.
     */
    public static String getAreaFromLanguage() {
        // For example "en", with no region part.
        return Locale.getDefault().getLanguage();
    }

    public static boolean isVpnConnected() {
        return hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    public static boolean isProxySet() {
        // Looks only at the http and https proxy host system properties; either one set and
        // non-empty is enough.
        return !TextUtils.isEmpty(System.getProperty("http.proxyHost"))
                || !TextUtils.isEmpty(System.getProperty("https.proxyHost"));
    }

    public static boolean isWifiConnected() {
        return hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static boolean isMobileConnected() {
        return hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    /**
     * Looks only at the active network. No active network, no capabilities, or any exception, such
     * as a null app before init, gives false.
     */
    private static boolean hasTransport(int transport) {
        try {
            ConnectivityManager cm = (ConnectivityManager) getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null : cm.getNetworkCapabilities(network);
            return capabilities != null && capabilities.hasTransport(transport);
        } catch (Exception e) {
            return false;
        }
    }
}
