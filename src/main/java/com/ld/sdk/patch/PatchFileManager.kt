/*
 * Lays out hotfix patches on disk: each downloaded patch version gets a numbered subdirectory, and
 * built-in patches sit under a directory named after the SDK version. getPatchDir supplies
 * download paths to PatchDownloader, and the two cleanup methods prune these trees. The root,
 * paths and writability flag are computed once, on first access to the object, so later permission
 * changes go unnoticed.
 */
package com.ld.sdk.patch

import com.ld.sdk.PrilaLor
import com.ld.sdk.core.bean.LDPatchInfo
import com.ld.sdk.internal.LDDownloadCallback
import com.ld.sdk.util.LDFileUtils
import com.ld.sdk.util.LDLog
import com.ld.sdk.util.LDPathUtils
import java.io.File
import java.io.IOException

object PatchFileManager {
    val instance get() = this
    private val appDataDir = "/data/data" + File.separator + PrilaLor.getApp().packageName
    private val internalDataDir = LDPathUtils.getInternalAppDataPath(PrilaLor.getApp())
    /**
     * Prefers the package's /data/data directory when it can be created and written, and otherwise
     * falls back to the path LDPathUtils reports.
     */
    private val baseDir = if (LDPathUtils.dirWritableAfterMkdirs(File(appDataDir))) appDataDir else internalDataDir
    private val patchDir = baseDir + File.separator + "prilalor" + File.separator + "ld_patch_file"
    private val defaultPatchDir = baseDir + File.separator + "prilalor" + File.separator + "ld_patch_default"
    private val patchDirWritable = LDPathUtils.dirWritableAfterMkdirs(File(patchDir))

    fun isAvailable(): Boolean = patchDirWritable

    /**
     * Builds patchDir/<patchCode>/ with a trailing separator and creates it if it is missing; for
     * example, code 7 gives .../prilalor/ld_patch_file/7/. Returns an empty string when the root
     * was not writable, and PatchDownloader treats that as an error.
     */
    fun getPatchDir(patchCode: Int): String {
        if (!patchDirWritable) {
            return ""
        }
        val dirPath = patchDir + File.separator + patchCode + File.separator
        LDPathUtils.createOrExistsDir(dirPath)
        return dirPath
    }

    fun getPatchZipFile(patchCode: Int): File = File(getPatchDir(patchCode) + "sdk_patch.zip")

    fun getPatchApkFile(patchCode: Int): File = File(getPatchDir(patchCode) + "sdk_patch.apk")

    fun isSameIgnoreCase(a: String?, b: String?): Boolean = a.equals(b, ignoreCase = true)

    @Throws(IOException::class)
    fun downloadPatch(patch: LDPatchInfo?, clean: Boolean = false) {
        // Deleting the version directory removes any old sdk_patch.zip, which would otherwise make
        // startDownload report the patch as existing and skip the download; getPatchDir inside
        // startDownload recreates the directory.
        if (patch != null && clean) {
            LDFileUtils.deleteDirectory(File(getPatchDir(patch.patchVersion)))
        }
        PatchDownloader.startDownload(patch, LogDownloadCallback())
    }

    /**
     * Entries named after an excluded version are kept; the rest are sorted newest first and every
     * entry beyond the remaining slots is deleted. Example: with entries 3..8 and excluded [3, 4],
     * keepCount becomes 3, so 5..8 lose their oldest entry. Failures are logged and swallowed.
     */
    fun deleteOldPatches(excludedVersions: IntArray) {
        try {
            val dirFile = File(patchDir)
            if (dirFile.exists() && dirFile.isDirectory) {
                val fileList = dirFile.listFiles() ?: return
                if (fileList.isNotEmpty()) {
                    // Up to 5 patches are kept; each excluded version present uses one of those slots
                    var keepCount = 5
                    val fileListFilter: MutableList<File> = ArrayList()
                    for (file in fileList) {
                        var exclude = false
                        for (keep in excludedVersions) {
                            if (file.name == keep.toString()) {
                                keepCount--
                                exclude = true
                                LDLog.e("LDHotfixManager -> delete oldest patch exclude: $keep")
                                // The break stops a duplicate value in excludedVersions from
                                // counting the same entry twice.
                                break
                            }
                        }
                        if (!exclude) {
                            fileListFilter.add(file)
                        }
                    }
                    val newestFirst = fileListFilter.sortedWith(NewestFirstComparator())
                    // More than five exclusions that are present drive keepCount below zero, and
                    // clamping it to zero then deletes every non-excluded entry.
                    val deleteList = newestFirst.drop(if (keepCount < 0) 0 else keepCount)
                    for (data in deleteList) {
                        LDLog.e("LDHotfixManager -> delete patch: ${data.name}")
                        if (data.isDirectory) {
                            data.deleteRecursively()
                        } else {
                            data.delete()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            LDLog.e("LDHotfixManager -> delete oldest fail: ${e.message}")
        }
    }

    /**
     * Created on each access; deleteDefaultPatches removes every sibling of this directory.
     */
    val builtinPatchDir: String get() {
        val dirPath = defaultPatchDir + File.separator + PrilaLor.getSdkVersionCode() + File.separator
        LDPathUtils.createOrExistsDir(dirPath)
        return dirPath
    }

    fun deleteDefaultPatches() {
        try {
            val dirFile = File(defaultPatchDir)
            if (dirFile.exists() && dirFile.isDirectory) {
                val fileList = dirFile.listFiles() ?: return
                if (fileList.isNotEmpty()) {
                    val fileListFilter: MutableList<File> = ArrayList()
                    for (file in fileList) {
                        if (file.name == PrilaLor.getSdkVersionCode()) {
                            continue
                        }
                        fileListFilter.add(file)
                    }
                    for (data in fileListFilter) {
                        LDLog.e("LDHotfixManager -> delete default: ${data.name}")
                        if (data.isDirectory) {
                            data.deleteRecursively()
                        } else {
                            data.delete()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            LDLog.e("LDHotfixManager -> delete default fail: ${e.message}")
        }
    }

    private class NewestFirstComparator : Comparator<File> {
        /**
         * Arguments are swapped so that larger timestamps sort first.
         */
        override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
    }

    private class LogDownloadCallback : LDDownloadCallback {
        override fun onError(e: Throwable?) {
            LDLog.e("LDHotfixManager -> downloadPatch error: $e")
        }

        override fun onProgress(current: Long, total: Long) {
        }

        override fun onSuccess(exist: Boolean, filePath: String) {
            LDLog.e("LDHotfixManager -> downloadPatch success: $filePath")
        }
    }
}
