/*
 * Thin wrapper over android.util.Log with the fixed tag LDSDK. The Throwable form logs the
 * throwable's text and its stack trace.
 */
package com.ld.sdk.util;

import android.util.Log;

public class LDLog {
    private static final String TAG = "LDSDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }
}
