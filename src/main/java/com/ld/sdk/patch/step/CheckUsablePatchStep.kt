/*
 * Chooses which downloaded patch the session should target, on the executor. The newest advertised
 * patch is tried first: it must have valid fields, be newer than the SDK version within the same
 * thousand-block, and have a local zip that matches its md5. Failing that, the pre-usable patch is
 * tried under the same version rule and checked against its own md5. The chosen version is stored
 * as targetPatchVersion and the flow proceeds; if neither patch qualifies, or an exception occurs,
 * the fallback is taken.
 */
package com.ld.sdk.patch.step

import com.ld.sdk.PrilaLor
import com.ld.sdk.patch.HotfixManager
import com.ld.sdk.patch.PatchFileManager
import com.ld.sdk.util.LDLog
import com.ld.sdk.util.LDUtil

/**
 * @Des: 检验当前服务最新可用patch
 */

class CheckUsablePatchStep(manager: HotfixManager) : BaseHotfixStep(manager) {
    override fun run() {
        LDLog.e("LDHotfixManager -> step checkUsablePatch enter")
        executor.execute { runCheck(this) }
    }

    private fun isPatchUsable(): Boolean {
        val patch = session.patchInfo
        // 如果patch是null，或版本小于等于0，或url为null，或md5为null，不使用
        if (patch==null || patch.patchVersion <= 0 || patch.md5.isNullOrEmpty()|| patch.downloadUrl.isNullOrEmpty()) {
            return false
        }
        // 比当前版本大，同时版本号大区间相等
        return patch.patchVersion>PrilaLor.getSdkVersionCode().toInt()&&patch.patchVersion/1000== PrilaLor.getSdkVersionCode().toInt()/1000
    }

    private fun isPreUsablePatchUsable(): Boolean {
        val patch = session.patchInfo
        // 如果patch是null，或版本小于等于0，或md5为null，不使用
        if (patch==null || patch.preUsablePatchVersion <= 0
                || patch.preUsablePatchMd5.isNullOrEmpty()) {
            return false
        }
        // 比当前版本大，同时版本号大区间相等
        return patch.preUsablePatchVersion>PrilaLor.getSdkVersionCode().toInt()&&patch.preUsablePatchVersion/1000== PrilaLor.getSdkVersionCode().toInt()/1000
    }

    private fun checkNewPatch(): Boolean {
        // A missing patchInfo maps to version 0, though runCheck only calls this after
        // isPatchUsable has confirmed patchInfo is non-null.
        val newZip = PatchFileManager.instance.getPatchZipFile(session.patchInfo?.patchVersion?:0)
        val newPatchExist = newZip.exists()
        LDLog.e("LDHotfixManager -> step checkUsablePatch new zip exist: $newPatchExist")
        if (newPatchExist) {
            val newZipMd5 = LDUtil.md5(newZip)
            val sameSign = PatchFileManager.instance.isSameIgnoreCase(session.patchInfo?.md5, newZipMd5)
            LDLog.e("LDHotfixManager -> step checkUsablePatch new sign is same: $sameSign")
            // A zip with the wrong md5 triggers a forced download but still returns false, so this
            // run moves on to the pre-usable patch.
            if (sameSign) return true else PatchFileManager.instance.downloadPatch(session.patchInfo, true)
        } else {
            // 文件不存在，提前下载
            PatchFileManager.instance.downloadPatch(session.patchInfo)
        }
        return false
    }

    private fun checkOtherPatch(): Boolean {
        val otherZip = PatchFileManager.instance.getPatchZipFile(session.patchInfo?.preUsablePatchVersion?:0)
        val otherPatchExist = otherZip.exists()
        LDLog.e("LDHotfixManager -> step checkUsablePatch other zip exist: $otherPatchExist")
        if (otherPatchExist) {
            val otherZipMd5 = LDUtil.md5(otherZip)
            val sameSign = PatchFileManager.instance.isSameIgnoreCase(session.patchInfo?.preUsablePatchMd5, otherZipMd5)
            LDLog.e("LDHotfixManager -> step checkUsablePatch other sign is same: $sameSign")
            return sameSign
        }
        return false
    }

    companion object {
        private fun runCheck(step: CheckUsablePatchStep) {
            try {
                if (step.isPatchUsable() && step.checkNewPatch()) {
                    // The !! follows isPatchUsable having just returned true, which requires a
                    // non-null patchInfo.
                    step.session.targetPatchVersion = step.session.patchInfo!!.patchVersion
                    LDLog.e("LDHotfixManager -> step checkUsablePatch use new " + step.session.targetPatchVersion)
                    step.proceedNext()
                }else if (step.isPreUsablePatchUsable() && step.checkOtherPatch()) {
                    step.session.targetPatchVersion = step.session.patchInfo!!.preUsablePatchVersion
                    LDLog.e("LDHotfixManager -> step checkUsablePatch use other " + step.session.targetPatchVersion)
                    step.proceedNext()
                } else {
                    LDLog.e("LDHotfixManager -> step checkUsablePatch don't need hotfix")
                    step.proceedFailure()
                }
            } catch (e: Exception) {
                LDLog.e("LDHotfixManager -> step checkUsablePatch exception " + e.message)
                step.proceedFailure()
            }
        }
    }
}
