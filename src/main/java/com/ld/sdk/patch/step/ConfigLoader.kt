/*
 * Fetches the patch configuration on the step's executor, stores the result in the shared session
 * and reports through the callback whether a configuration came back.
 */
package com.ld.sdk.patch.step

import com.ld.sdk.patch.HotfixManager
import com.ld.sdk.patch.PatchInfoFetcher
import com.ld.sdk.util.LDLog
import com.ld.sdk.util.LDUtil

internal class ConfigLoader(
    private val hotfixManager: HotfixManager,
    private val callback: (Boolean) -> Unit,
) : BaseHotfixStep(hotfixManager) {

    private val configFetcher = PatchInfoFetcher()

    override fun run() {
        LDLog.e("LDHotfixManager -> step getConfig enter")
        executor.execute(::getConfigTask)
    }

    private fun getConfigTask() {
        try {
            val patchInfo = configFetcher.fetchPatchInfo()
            LDLog.e("LDHotfixManager -> step getConfig result: " + LDUtil.toJson(patchInfo))
            // Stored even when null, so a failed fetch sets the session's patchInfo to null.
            session.patchInfo = patchInfo
            // Once isFinished() is true the callback is skipped, in both the result path and the
            // exception path.
            if(!isFinished()) {
                callback(patchInfo != null)
            }
        } catch (e : Exception) {
            if(!isFinished()) {
                LDLog.e("LDHotfixManager -> step getConfig exception " + e.message)
                callback(false)
            }
        }
    }

}
