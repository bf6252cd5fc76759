/*
 * Loads the downloaded patch for session.targetPatchVersion. It adds the version's APK to a new
 * AssetManager, builds Resources and a theme over it, then creates a DexClassLoader for the patch
 * file and has DexPatcher install it. On success the four objects go into the session and the
 * chain moves on with proceedNext. A missing context or file, unloaded resources, a failed install
 * or an exception each end in proceedFailure, with the session reset only after a failed install
 * or an exception.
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

internal class DexPatchLoader(
    private val hotfixManager: HotfixManager,
) : BaseHotfixStep(hotfixManager) {

    private var assetManager: AssetManager? = null
    private var resources: Resources? = null
    private var theme: Resources.Theme? = null
    private var dexClassLoader: DexClassLoader? = null

    override fun run() {
        LDLog.e("LDHotfixManager -> step loadDex enter")
        executor.execute(::loadDexTask)
    }

    private fun loadDexTask() {
        try {
            val context = hotfixManager.context
            if (context == null) {
                proceedFailure()
                return
            }
            // loadDex
            val patchFile = PatchFileManager.instance.getPatchApkFile(session.targetPatchVersion)
            if (!patchFile.exists()) {
                proceedFailure()
                return
            }
            loadResources(context)
            // Null resources means addAssetPath returned 0 for the patch path; the session has not
            // been changed yet, so it is not reset.
            if (resources == null) {
                proceedFailure()
                return
            }
            val dexPath = patchFile.absolutePath
            val dexDir = context.getDir("dex", MODE_PRIVATE)
            // Android 14 and later refuse dynamic code from writable files, so the patch is made
            // read-only first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                patchFile.setReadOnly()
            }
            val dexClassLoader = DexClassLoader(
                dexPath,
                dexDir.absolutePath,
                null,
                context.classLoader
            )
            this@DexPatchLoader.dexClassLoader = dexClassLoader
            val success = DexPatcher.instance.installPatch(context, dexClassLoader)
            if (success) {
                session.apply {
                    this.resources = this@DexPatchLoader.resources
                    this.assetManager = this@DexPatchLoader.assetManager
                    this.dexClassLoader = dexClassLoader
                    this.resourcesTheme = this@DexPatchLoader.theme
                }
                LDLog.e("LDHotfixManager -> step loadDex success!")
                proceedNext()
            } else {
                session.reset()
                LDLog.e("LDHotfixManager -> step loadDex fail!")
                proceedFailure()
            }
        } catch (e: Exception) {
            LDLog.e("LDHotfixManager -> step loadDex exception " + e.message)
            session.reset()
            proceedFailure()
        }
    }

    @SuppressLint("DiscouragedPrivateApi")
    private fun loadResources(context: Context) {
        // The resource path is built from getPatchDir plus the file name rather than from the File
        // used for the dex, so getPatchDir must end with a path separator.
        val externalResourceFile = PatchFileManager.instance.getPatchDir(session.targetPatchVersion) + "sdk_patch.apk"
        assetManager = AssetManager::class.java.newInstance()
        val addAssetPath = assetManager!!.javaClass
            .getDeclaredMethod("addAssetPath", String::class.java).apply {
                isAccessible = true
            }
        // 0 means the APK could not be added, which leaves resources null for loadDexTask to treat
        // as failure.
        val result = addAssetPath.invoke(assetManager, externalResourceFile) as Int
        if (result == 0) {
            LDLog.e("LDHotfixManager -> step loadDex loadResources fail")
        } else {
            LDLog.e("LDHotfixManager -> step loadDex loadResources success")
            val superRes = context.resources
            val displayMetrics = superRes.displayMetrics
            val configuration = superRes.configuration
            // The host's display metrics and configuration make the patch resources resolve
            // qualifiers the same way the app's do.
            resources = Resources(assetManager, displayMetrics, configuration)
            theme = resources!!.newTheme()
        }
    }
}
