/*
 * Base class for the hotfix steps: each step runs its work on the manager's executor and then asks
 * the manager to schedule either the next step or the fallback step, unless cancel has marked it
 * finished.
 */
package com.ld.sdk.patch.step

import com.ld.sdk.patch.HotfixManager
import com.ld.sdk.patch.LDHotfixSession
import java.util.concurrent.ExecutorService

/**
 * @Des: 基础任务类。为了串联整个热更新流程。
 */
abstract class BaseHotfixStep(private val manager: HotfixManager) : PatchTask {
    private var finished = false
    protected val executor: ExecutorService
    protected val session: LDHotfixSession
    protected fun isFinished(): Boolean {
        return finished
    }

    override fun cancel() {
        finished = true
    }

    /**
     * 继续执行下一步
     */
    fun proceedNext() {
        // Once cancel has run, neither proceed call reaches the manager.
        if (!finished) {
            manager.scheduleNextStep()
        }
    }

    /**
     * 进入错误step
     */
    fun proceedFailure() {
        if (!finished) {
            manager.scheduleFallback()
        }
    }

    init {
        executor = manager.executor
        session = LDHotfixSession
    }
}
