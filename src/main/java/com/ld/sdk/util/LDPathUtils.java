/*
 * File and folder helpers for paths and the app's private storage.
 */
package com.ld.sdk.util;

import android.content.Context;

import java.io.File;

public class LDPathUtils {
    /**
     * Null gives false; the result of mkdirs is ignored because the final check decides.
     */
    public static boolean dirWritableAfterMkdirs(File dir) {
        if (dir == null) {
            return false;
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.isDirectory() && dir.canWrite();
    }

    /**
     * The app's private data folder: the parent of filesDir.
     */
    public static String getInternalAppDataPath(Context context) {
        return context.getFilesDir().getParent();
    }

    public static boolean createOrExistsDir(String dirPath) {
        File dir = new File(dirPath);
        // An existing path counts only when it is a directory; otherwise mkdirs creates it along
        // with any missing parents.
        return dir.exists() ? dir.isDirectory() : dir.mkdirs();
    }

    public static boolean isFileExists(String filePath) {
        return new File(filePath).exists();
    }
}
