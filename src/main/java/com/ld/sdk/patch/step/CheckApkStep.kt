/*
 * Verifies the patch apk for the session's target version on the executor. If the apk is absent,
 * it first unpacks sdk_patch.zip from that version's folder, then compares a digest of the apk's
 * first signing certificate with a fixed value. A match moves on to the next step. A failed check
 * re-downloads the patch when the target is the newest advertised version and then takes the
 * fallback path, and any exception also leads to the fallback.
 */
package com.ld.sdk.patch.step

import android.content.Context
import android.content.pm.PackageManager
import com.ld.sdk.patch.HotfixManager
import com.ld.sdk.patch.PatchFileManager
import com.ld.sdk.util.LDLog
import com.ld.sdk.util.LDUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * @Des: 校验patch的apk,有效，此patch才有效，version 才有用。
 */
class CheckApkStep(private val manager: HotfixManager) : BaseHotfixStep(manager) {
    override fun run() {
        LDLog.e("LDHotfixManager -> step checkApkFile enter")
        // The check runs off the calling thread, so run returns at once.
        executor.execute { runCheck(this) }
    }

    private fun checkApkFile(): Boolean {
        val patchVersion = session.targetPatchVersion
        val apkFile = PatchFileManager.instance.getPatchApkFile(patchVersion)
        if (!apkFile.exists()) {
            val dir = PatchFileManager.instance.getPatchDir(patchVersion)
            val zip = dir + "sdk_patch.zip"
            // Unzip failures are only logged, so the exists check below is what decides the
            // outcome.
            unzipPatch(zip, dir)
        }
        return if (apkFile.exists()) {
            verifySignature(manager.context, apkFile)
        } else false
    }

    private fun verifySignature(context: Context?, file: File): Boolean {
        if (context == null) return false
        try {
            // Reads the archive without installing it; a null result or an empty signature list
            // falls through to false.
            val pi = context.packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES)
            val signatures = pi?.signatures
            if (signatures != null && signatures.isNotEmpty()) {
                // Only the first signature is compared, by digest.
                val byteArray = signatures[0].toByteArray()
                val apkMD5 = LDUtil.md5(byteArray)
                // The expected value is fixed in code, so an apk signed with any other certificate
                // fails this step.
                val sameSign = PatchFileManager.instance.isSameIgnoreCase(apkMD5, "e3d8c246fb52b77d756b0ace8997d232")
                LDLog.e("LDHotfixManager -> step checkApkFile sign is same: $sameSign")
                return sameSign
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    private fun unzipPatch(zipPath: String, targetDir: String) {
        try {
            LDLog.e("LDHotfixManager -> step checkApkFile start unZip patch...")
            val dir = File(targetDir)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            // Each entry is extracted on its own; extractEntry catches its own exceptions, so a
            // bad entry does not stop the rest.
            val zipFile = ZipFile(zipPath)
            val enumeration = zipFile.entries()
            while (enumeration.hasMoreElements()) {
                val entry = enumeration.nextElement()
                extractEntry(zipFile, entry, targetDir)
            }
            zipFile.close()
            LDLog.e("LDHotfixManager -> step checkApkFile unZip end")
        } catch (e: IOException) {
            e.printStackTrace()
            LDLog.e("LDHotfixManager -> step checkApkFile unZip exception: " + e.message)
        }
    }

    private fun extractEntry(zipFile: ZipFile, entry: ZipEntry, targetDir: String) {
        try {
            // An entry whose name leads out of the patch folder is skipped.
            if (!File(targetDir, entry.name).canonicalPath.startsWith(File(targetDir).canonicalPath + File.separator)) return
            if (entry.isDirectory) { // 创建目录
                val dirPath = targetDir + entry.name
                val dir = File(dirPath)
                dir.mkdirs()
                return
            }
            zipFile.getInputStream(entry).use { input ->
                FileOutputStream(File(targetDir, entry.name)).use { output ->
                    val buf = ByteArray(1024)
                    var size: Int
                    // Copies in 1024-byte chunks until read reports end of stream, overwriting any
                    // existing file of the same name.
                    while (input.read(buf).also { size = it } > 0) {
                        output.write(buf, 0, size)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 目标版本就是最新patch但校验失败时，重新下载该patch
     */
    private fun discardStalePatch() {
        val patch = session.patchInfo
        // Only the newest advertised version is downloaded again; a failing pre-usable or
        // last-used version is left in place.
        if (patch != null && session.targetPatchVersion == patch.patchVersion) {
            PatchFileManager.instance.downloadPatch(session.patchInfo, true)
        }
    }

    companion object {
        private fun runCheck(step: CheckApkStep) {
            try {
                val checkDone = step.checkApkFile()
                if (checkDone) {
                    LDLog.e("LDHotfixManager -> step checkApkFile success")
                    step.proceedNext()
                } else {
                    LDLog.e("LDHotfixManager -> step checkApkFile fail")
                    // This runs before proceedFailure and does not depend on the finished flag, so
                    // the download starts even if the step was cancelled.
                    step.discardStalePatch()
                    step.proceedFailure()
                }
            } catch (e: Exception) {
                LDLog.e("LDHotfixManager -> step checkApkFile exception " + e.message)
                step.proceedFailure()
            }
        }
    }
}
