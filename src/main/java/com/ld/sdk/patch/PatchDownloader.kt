/*
 * Validates a patch description and starts a background download of its zip into the per-version
 * directory supplied by PatchFileManager. Each validation failure reports an error to the callback
 * through LDUtil.runMain and returns -1. A zip already on disk reports success with exist set to
 * true and returns -2. Otherwise the FileDownloader task id is returned, and the task's listener
 * forwards progress, errors and completion to the same callback.
 */
package com.ld.sdk.patch

import com.ld.sdk.core.bean.LDPatchInfo
import com.ld.sdk.internal.LDDownloadCallback
import com.ld.sdk.internal.LDException
import com.ld.sdk.util.LDLog
import com.ld.sdk.util.LDPathUtils
import com.ld.sdk.util.LDUtil
import com.ld.sdk.util.encodeUrl
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadSampleListener
import com.liulishuo.filedownloader.FileDownloader
import java.io.File
import kotlin.jvm.JvmStatic

object PatchDownloader {

    @JvmStatic
    fun startDownload(patch: LDPatchInfo?, callback: LDDownloadCallback?): Int {
        if (patch == null) {
            LDUtil.runMain { callback?.onError(LDException("patch is null")) }
            return -1
        }
        if (patch.patchVersion <= 0) {
            LDUtil.runMain { callback?.onError(LDException("patch is invalid")) }
            return -1
        }
        // Returns an empty string when the patch root is not writable; otherwise the path ends
        // with a separator, which the zip path below relies on when the file name is appended.
        val dirPath = PatchFileManager.getPatchDir(patch.patchVersion)
        if (dirPath.isEmpty()) {
            LDUtil.runMain { callback?.onError(LDException("patch dirPath is disabled")) }
            return -1
        }
        val downLoadUrl = patch.downloadUrl
        if (downLoadUrl.isNullOrEmpty()) {
            LDUtil.runMain { callback?.onError(LDException("patch downloadUrl is null")) }
            return -1
        }
        val url = encodeUrl(downLoadUrl)

        val targetDir = File(dirPath)
        if (!LDPathUtils.dirWritableAfterMkdirs(targetDir)) {
            LDUtil.runMain { callback?.onError(LDException("patch dir path is null")) }
            return -1
        }
        val localPath = dirPath + "sdk_patch.zip"
        LDLog.e("LDHotfixManager -> downloadPatch url = $url , localPath = $localPath")
        // Patch already on disk: report it as existing instead of downloading again
        if (LDPathUtils.isFileExists(localPath)) {
            LDUtil.runMain { callback?.onSuccess(true, localPath) }
            return -2
        }

        // Force re-download and the single automatic retry only take effect after the existence
        // check above, so this method never replaces a zip that is already at localPath.
        val task = FileDownloader.getImpl().create(url)
            .setPath(localPath)
            .setCallbackProgressIgnored()
            .setForceReDownload(true)
            .setAutoRetryTimes(1)
        task.setListener(object : FileDownloadSampleListener() {
            override fun progress(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                callback?.onProgress(soFarBytes.toLong(), totalBytes.toLong())
            }

            override fun error(task: BaseDownloadTask, e: Throwable) {
                callback?.onError(e)
            }

            override fun completed(task: BaseDownloadTask) {
                callback?.onSuccess(false, task.path)
            }
        })
        task.setTag(url)
        task.start()
        return task.id
    }
}
