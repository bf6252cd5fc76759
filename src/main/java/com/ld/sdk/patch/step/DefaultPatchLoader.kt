/*
 * Loads the patch APK bundled in the app's assets. It reuses a copy already in the built-in patch
 * directory or copies the asset there, builds a separate AssetManager and Resources over it, then
 * creates a DexClassLoader for it and hands that to DexPatcher. Resources, asset manager, theme
 * and class loader reach the session only after a successful install; a failed install or an
 * exception resets the session instead. The outcome goes to the callback, true only after a
 * successful install.
 */
package com.ld.sdk.patch.step

import android.annotation.SuppressLint
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.res.AssetManager
import android.content.res.Resources
import android.os.Build
import com.ld.sdk.patch.DexPatcher
import com.ld.sdk.patch.HotfixManager
import com.ld.sdk.patch.PatchFileManager
import com.ld.sdk.util.LDLog
import dalvik.system.DexClassLoader
import java.io.File
import java.io.FileOutputStream

internal class DefaultPatchLoader(
    private val hotfixManager: HotfixManager,
    private val callback: (Boolean) -> Unit,
) : BaseHotfixStep(hotfixManager) {

    /**
     * Kept as fields so loadResources can hand them back to loadDefaultTask, which copies them
     * into the session only on success.
     */
    private var assetManager: AssetManager? = null
    private var resources: Resources? = null
    private var theme: Resources.Theme? = null
    private var dexClassLoader: DexClassLoader? = null

    override fun run() {
        LDLog.e("LDHotfixManager -> step loadDefault enter")
        executor.execute(::loadDefaultTask)
    }

    @SuppressLint("DiscouragedPrivateApi")
    private fun loadDefaultTask() {
        try {
            val context = hotfixManager.context
            if (context == null) {
                callback(false)
                return
            }
            // 复制 assets 的补丁包
            val file = getApkFile(context)
            if (file == null || !file.exists()) {
                LDLog.e("LDHotfixManager -> step loadDefault return without apkFile")
                callback(false)
                return
            }
            // load resources
            val apkPath = file.absolutePath
            loadResources(context, apkPath)
            // loadResources leaves resources unset when addAssetPath returns 0, so null here means
            // the APK's resources could not be added.
            if (resources == null) {
                callback(false)
                return
            }
            // load dex
            val dexDir = context.getDir("dex", MODE_PRIVATE)
            // From Android 14 on, the platform refuses dynamically loaded code from a writable
            // file, so the APK is made read-only before the DexClassLoader reads it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                file.setReadOnly()
            }
            // Optimized dex output goes to the app-private "dex" directory; no native library path
            // is given, and the host's class loader is the parent.
            val dexClassLoader = DexClassLoader(
                file.absolutePath,
                dexDir.absolutePath,
                null,
                context.classLoader
            )
            this@DefaultPatchLoader.dexClassLoader = dexClassLoader
            // inject dex
            val success = DexPatcher.instance.installPatch(context, dexClassLoader)
            if (success) {
                session.apply {
                    this.resources = this@DefaultPatchLoader.resources
                    this.assetManager = this@DefaultPatchLoader.assetManager
                    this.dexClassLoader = dexClassLoader
                    this.resourcesTheme = this@DefaultPatchLoader.theme
                }
                LDLog.e("LDHotfixManager -> step loadDefault injectDex success!")
                callback(true)
            } else {
                // Runs only after a failed install; the early returns above leave the session
                // untouched.
                session.reset()
                LDLog.e("LDHotfixManager -> step loadDefault fail!")
                callback(false)
            }
        } catch (e: Exception) {
            LDLog.e("LDHotfixManager -> step loadDefault exception " + e.message)
            session.reset()
            callback(false)
        }
    }

    private fun loadResources(context: Context, apkPath: String) {
        // addAssetPath is a hidden AssetManager method reached by reflection; it returns 0 when
        // the path cannot be added, otherwise a non-zero cookie.
        assetManager = AssetManager::class.java.newInstance()
        val addAssetPath = assetManager!!.javaClass
            .getDeclaredMethod("addAssetPath", String::class.java).apply {
                isAccessible = true
            }
        val result = addAssetPath.invoke(assetManager, apkPath) as Int
        if (result == 0) {
            LDLog.e("LDHotfixManager -> step loadDefault loadResources fail")
        } else {
            LDLog.e("LDHotfixManager -> step loadDefault loadResources success")
            val displayMetrics = context.resources.displayMetrics
            val configuration = context.resources.configuration
            // Reusing the host's display metrics and configuration lets the patch resources pick
            // the same density and locale qualifiers as the app.
            resources = Resources(assetManager, displayMetrics, configuration)
            theme = resources!!.newTheme()
        }
    }

    private fun getApkFile(context: Context): File? {
        return try {
            // The directory string is joined directly with the file name, so builtinPatchDir must
            // end with a path separator; copyAssetToFile builds the same location with File(dir,
            // name).
            val assetPathFile = File("${PatchFileManager.instance.builtinPatchDir}sdk_patch.apk")
            // An existing copy is reused as it is; its contents are not checked.
            if (assetPathFile.exists()) {
                assetPathFile
            } else {
                // 拷贝assets文件
                LDLog.e("LDHotfixManager -> step loadDefault copy asset to file")
                val outPath = PatchFileManager.instance.builtinPatchDir
                PatchFileManager.instance.deleteDefaultPatches()
                copyAssetToFile(context, outPath)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LDLog.e("LDHotfixManager -> step loadDefault copy file error: " + e.message)
            null
        }
    }

    /**
     * Streams the sdk_patch.apk asset into dirPath in 1024-byte chunks and returns the written
     * file, or null after a failed copy.
     */
    private fun copyAssetToFile(context: Context, dirPath: String): File? {
        val assets = context.assets
        val file = File(dirPath, "sdk_patch.apk")
        try {
            assets.open("sdk_patch.apk")
                .use { inputStream ->
                    FileOutputStream(file).use { outputStream ->
                        val buffer = ByteArray(1024)
                        var len: Int
                        // For this non-empty buffer read returns -1 at end of stream and otherwise
                        // at least one byte, so the loop stops only at end of input.
                        while ((inputStream.read(buffer).also { len = it }) > 0) {
                            outputStream.write(buffer, 0, len)
                        }
                        outputStream.flush()
                    }
                }
            return file
        } catch (e: Exception) {
            e.printStackTrace()
            LDLog.e("LDHotfixManager -> step loadDefault copy file error: " + e.message)
            // A part-written copy would be taken as the patch at the next start.
            file.delete()
        }
        return null
    }

}
