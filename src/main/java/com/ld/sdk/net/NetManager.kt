/*
 * Keeps a single NetManager and passes analytics work to the NetPlugin list held in the shared
 * RequestConfig. Plugins only run once setConfig has supplied a config with tracks. Until then,
 * init and trackEvent loop over an empty list, and trackEvent still reports true. init hands the
 * app context to each plugin. trackEvent sends an event to each plugin by name or by code, then
 * reports the result on the main thread.
 */
package com.ld.sdk.net

import android.content.Context
import android.os.Bundle
import com.ld.sdk.NetPlugin
import com.ld.sdk.internal.LDCallback
import com.ld.sdk.internal.LDException
import com.ld.sdk.util.LDLog
import com.ld.sdk.util.LDUtil

class NetManager private constructor() {

    companion object {
        @Volatile
        private var instance: NetManager? = null

        @JvmField
        var config: RequestConfig? = null

        private fun setInstance(instance: NetManager) {
            this.instance = instance
        }

        /**
         * 获取实例
         */
        @Synchronized
        @JvmStatic
        fun getInstance(): NetManager {
            if (null == instance) {
                setInstance(NetManager())
            }

            return instance!!
        }

        /**
         * 初始化
         */
        @JvmStatic
        fun setConfig(config: RequestConfig) {
            this.config = config
        }
    }
    /**
     * The list is read from config on each access, so a later setConfig changes which plugins run.
     */
    private val plugins: List<NetPlugin>
        get() = config?.tracks ?: arrayListOf()

    /**
     * 初始化app
     *
     * @param appContext 上下文
     */
    fun init(appContext: Context) {
        // A plugin that throws is logged, and the later plugins are still initialized.
        // 初始化各插件
        for (plugin in plugins) {
            runCatching { plugin.init(appContext) }.onFailure { LDLog.e("init plugin fail: $it") }
        }
    }

    /**
     * 统计事件报告
     *
     * @param tokenName  事件名,插件使用名称时上报
     * @param tokenCode  事件码,插件不使用名称时上报
     * @param bundle     事件参数
     * @param onCallback 结果回调
     */
    fun trackEvent(
        tokenName: String,
        tokenCode: String,
        bundle: Bundle?,
        onCallback: LDCallback<Boolean>?
    ) {
        runCatching {
            for (plugin in plugins) {
                // An empty name or code skips that plugin instead of sending a blank event.
                if (plugin.useTokenName() && tokenName.isNotEmpty()) {
                    plugin.trackEvent(tokenName, bundle)
                } else if (!plugin.useTokenName() && tokenCode.isNotEmpty()) {
                    plugin.trackEvent(tokenCode, bundle)
                }
            }
            LDUtil.runMain {
                onCallback?.done(true, null)
            }
        }.onFailure {
            // A throwing plugin ends the loop, so later plugins miss the event and the callback
            // gets false with the wrapped exception.
            LDLog.e("trackEvent fail: $it")
            LDUtil.runMain {
                onCallback?.done(false, LDException(it))
            }
        }
    }
}
