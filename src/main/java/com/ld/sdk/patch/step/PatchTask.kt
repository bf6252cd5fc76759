package com.ld.sdk.patch.step

/**
 * 热修复流程任务
 */
internal interface PatchTask {
    /**
     * 执行任务
     */
    fun run()

    /**
     * 取消任务
     */
    fun cancel()
}
