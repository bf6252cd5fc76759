/*
 * Ends a successful flow on the executor. It saves the target version under ld_sdk_last_use_patch,
 * where CheckLastUseStep reads it on a later run, and deletes stored patches other than the target
 * and the newest advertised one. proceedNext is called both on success and after an exception.
 */
package com.ld.sdk.patch.step

import com.ld.sdk.patch.HotfixManager
import com.ld.sdk.patch.PatchFileManager
import com.ld.sdk.util.LDLog
import com.ld.sdk.util.LDSp

/**
 * @Des: 结束任务，做收尾处理
 */

class FinishStep(private val manager: HotfixManager) : BaseHotfixStep(manager) {
    override fun run() {
        LDLog.e("LDHotfixManager -> step finish enter")
        executor.execute { runFinish(this) }
    }

    companion object {
        private fun runFinish(step: FinishStep) {
            try {
                val targetPatchVersion = step.session.targetPatchVersion
                val sp = LDSp.getInstance(step.manager.context)
                sp.put("ld_sdk_last_use_patch", targetPatchVersion)
                // 只保留最新的patch, 保留当前使用patch
                val ids: IntArray = if (step.session.targetPatchVersion == step.session.patchInfo?.patchVersion?:0) {
                    intArrayOf(step.session.targetPatchVersion)
                } else {
                    intArrayOf(step.session.targetPatchVersion, step.session.patchInfo?.patchVersion?:0)
                }
                PatchFileManager.instance.deleteOldPatches(ids)
                LDLog.e("LDHotfixManager -> step finish! use patch:[$targetPatchVersion]")
                step.proceedNext()
            } catch (e: Exception) {
                LDLog.e("LDHotfixManager -> step finish exception " + e.message)
                step.proceedNext()
            }
        }
    }
}
