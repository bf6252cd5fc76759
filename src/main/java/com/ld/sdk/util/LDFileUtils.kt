/*
 * deleteDirectory returns true when the directory is absent or fully deleted.
 */
package com.ld.sdk.util

import java.io.File

object LDFileUtils {
    @JvmStatic
    fun deleteDirectory(dir: File): Boolean = !dir.exists() || dir.deleteRecursively()
}
