/*
 * Holds process-wide state for the current hotfix run: the target patch version, the patch info,
 * and the class loader and resources built from a patch. HotfixManager calls reset each time it
 * rebuilds its steps, so values from an earlier run do not carry into the next one.
 */
package com.ld.sdk.patch

import android.content.res.AssetManager
import android.content.res.Resources
import com.ld.sdk.core.bean.LDPatchInfo
import dalvik.system.DexClassLoader

object LDHotfixSession {

    var targetPatchVersion: Int = 0
    var patchInfo: LDPatchInfo? = null

    var resources: Resources? = null
    var assetManager: AssetManager? = null
    var dexClassLoader: DexClassLoader? = null
    var resourcesTheme: Resources.Theme? = null

    fun reset() {
        patchInfo = null
        targetPatchVersion = 0

        resources = null
        assetManager = null
        dexClassLoader = null
        resourcesTheme = null
    }
}
