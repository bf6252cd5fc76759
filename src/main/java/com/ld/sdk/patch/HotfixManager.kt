/*
 * Runs the hotfix sequence as a chain of PatchTask steps, each started from a handler on the main
 * looper. start clears pending messages and, unless the run is skipped or PatchFileManager reports
 * it unavailable, queues the base steps HostLoader and ConfigLoader. ConfigLoader's callback
 * appends either CheckUsablePatchStep or CheckLastUseStep, then CheckApkStep, DexPatchLoader and
 * FinishStep. Steps advance the chain through scheduleNextStep or switch to DefaultPatchLoader
 * through scheduleFallback, and running past the last step finishes with success. finishPatch
 * reports to the callback and then drops the context and callback.
 */
package com.ld.sdk.patch

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.ld.sdk.internal.LDCallback1
import com.ld.sdk.patch.step.CheckApkStep
import com.ld.sdk.patch.step.CheckLastUseStep
import com.ld.sdk.patch.step.CheckUsablePatchStep
import com.ld.sdk.patch.step.ConfigLoader
import com.ld.sdk.patch.step.DefaultPatchLoader
import com.ld.sdk.patch.step.DexPatchLoader
import com.ld.sdk.patch.step.FinishStep
import com.ld.sdk.patch.step.HostLoader
import com.ld.sdk.patch.step.PatchTask
import com.ld.sdk.util.LDLog
import com.ld.sdk.util.PrilaLorUtils
import com.ld.sdk.util.LDUtil
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class HotfixManager {

    var context: Context? = null
        private set

    private var callback: LDCallback1<Boolean>? = null
    /**
     * Set on every finish and never cleared in this class, so a later start on the same instance
     * posts an error instead of running.
     */
    private var skipped: Boolean = false

    /**
     * A single thread, so any tasks submitted to it run one at a time in submission order.
     */
    val executor: ExecutorService = Executors.newFixedThreadPool(1)

    private var steps = mutableListOf<PatchTask>()
    /**
     * -1 means no step has run yet; runNextStep pre-increments it before indexing.
     */
    private var stepIndex = -1

    private val handler = Handler(Looper.getMainLooper()) { msg ->
        when (msg.what) {
            MSG_RUN_STEPS_DATA -> runSteps()
            MSG_RUN_NEXT -> runNextStep()
            MSG_RUN_SINGLE_STEP -> runFallback()
            MSG_DONE_FALSE -> finishWithError(msg.obj as String)
        }
        true
    }

    fun start(context: Context, callback: LDCallback1<Boolean>) {
        this.context = context
        this.callback = callback

        // Drops messages left over from an earlier run before anything new is queued.
        handler.removeCallbacksAndMessages(null)

        if (PrilaLorUtils.isLdStore(context)) {
            skipped = true
        }

        if (skipped) {
            postError("skip..")
            return
        }

        if (!PatchFileManager.isAvailable()) {
            postError("dir disable..")
            return
        }

        handler.sendEmptyMessage(MSG_RUN_STEPS_DATA)
    }

    private fun runSteps() {
        clearSteps()
        addBaseSteps()
        // Only the two base steps exist here; ConfigLoader's callback appends the rest before
        // scheduling, so the list grows while the chain runs.
        scheduleNextStep()
    }

    private fun clearSteps() {
        steps.forEach { it.cancel() }
        steps.clear()
        stepIndex = -1
        LDHotfixSession.reset()
    }

    private fun addBaseSteps() {
        steps.add(HostLoader(this))
        steps.add(
            ConfigLoader(this) { config ->
                if (config) {
                    addPrimarySteps()
                } else {
                    addFallbackSteps()
                }

                steps.add(CheckApkStep(this))
                steps.add(DexPatchLoader(this))
                steps.add(FinishStep(this))

                scheduleNextStep()
            },
        )
    }

    private fun addPrimarySteps() {
        steps.add(CheckUsablePatchStep(this))
    }

    private fun addFallbackSteps() {
        steps.add(CheckLastUseStep(this))
    }

    fun scheduleNextStep() {
        // Removing first collapses repeated calls into one pending advance.
        handler.removeMessages(MSG_RUN_NEXT)
        handler.sendEmptyMessage(MSG_RUN_NEXT)
    }

    private fun runNextStep() {
        // For example, with five steps and stepIndex 4 nothing is left, so the run reports
        // success.
        if (stepIndex < steps.size - 1) {
            steps[++stepIndex].run()
        } else {
            finishPatch(true, "finish !!")
        }
    }

    private fun postError(msg: String) {
        handler.removeMessages(MSG_DONE_FALSE)
        handler.sendMessage(handler.obtainMessage(MSG_DONE_FALSE, msg))
    }

    private fun finishWithError(msg: String) {
        finishPatch(false, msg)
    }

    fun scheduleFallback() {
        handler.removeMessages(MSG_RUN_SINGLE_STEP)
        handler.sendEmptyMessage(MSG_RUN_SINGLE_STEP)
    }

    private fun runFallback() {
        DefaultPatchLoader(this) {
            if (it) {
                finishPatch(true, "use base 31008 patch !!")
            } else {
                finishPatch(false, "use base patch fail !!")
            }
        }.run()
    }

    private fun finishPatch(success: Boolean, message: String) {
        LDUtil.runMain {
            skipped = true
            LDLog.e("LDHotfixManager -> [done $success] by $message")
            callback?.done(success)
            // Nulling these after the report means a repeated finish reaches no callback.
            context = null
            callback = null
        }
    }

    companion object {

        private const val MSG_RUN_STEPS_DATA = 1
        private const val MSG_RUN_NEXT = 2
        private const val MSG_RUN_SINGLE_STEP = 3

        private const val MSG_DONE_FALSE = 4
    }
}
