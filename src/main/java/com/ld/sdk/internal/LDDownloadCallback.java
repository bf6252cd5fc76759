/*
 * Reports a download's error, its progress as current and total, or the resulting file.
 */
package com.ld.sdk.internal;

public interface LDDownloadCallback {
    void onError(Throwable e);

    void onProgress(long current, long total);

    void onSuccess(boolean exist, String filePath);
}
