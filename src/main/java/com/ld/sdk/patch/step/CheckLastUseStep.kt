/*
 * Reads the patch version that FinishStep saved under ld_sdk_last_use_patch, on the executor. A
 * positive value becomes the session's target and the flow proceeds, while zero or less, or any
 * exception, takes the fallback.
 */
package com.ld.sdk.patch.step

import com.ld.sdk.patch.HotfixManager
import com.ld.sdk.util.LDLog
import com.ld.sdk.util.LDSp

/**
 * @Des: 校验上次使用记录
 */

class CheckLastUseStep(private val manager: HotfixManager) : BaseHotfixStep(manager) {
    override fun run() {
        LDLog.e("LDHotfixManager -> step checkLastUse enter")
        executor.execute { runCheck(this) }
    }

    companion object {
        private fun runCheck(step: CheckLastUseStep) {
            try {
                val sp = LDSp.getInstance(step.manager.context)
                val patchVersion = sp.getInt("ld_sdk_last_use_patch")
                LDLog.e("LDHotfixManager -> step checkLastUse: $patchVersion")
                if (patchVersion <= 0) {
                    step.proceedFailure()
                }else {
                    // The target is set before proceedNext so that the next step scheduled sees
                    // it.
                    step.session.targetPatchVersion = patchVersion
                    step.proceedNext()
                }
            } catch (e: Exception) {
                LDLog.e("LDHotfixManager -> step checkLastUse exception " + e.message)
                step.proceedFailure()
            }
        }
    }
}
