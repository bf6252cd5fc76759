/*
 * Fetches the service host configuration, trying the union fallback URL first and the secondary
 * one only when that yields null, then writes the five returned hosts into UrlHost. proceedNext is
 * called whether a host came back, none did, or an exception was thrown, so a host failure does
 * not hold up the next step.
 */
package com.ld.sdk.patch.step

import com.ld.sdk.net.UrlHost
import com.ld.sdk.patch.HostFetcher
import com.ld.sdk.patch.HotfixManager
import com.ld.sdk.patch.bean.HostBean
import com.ld.sdk.util.LDLog
import com.ld.sdk.util.LDUtil

/**
 * 获取域名配置
 */
internal class HostLoader(
    private val hotfixManager: HotfixManager,
) : BaseHotfixStep(hotfixManager) {

    private val hostFetcher = HostFetcher()

    override fun run() {
        LDLog.e("LDHotfixManager -> step getHost enter")
        executor.execute(::getHostTask)
    }

    private fun getHostTask() {
        try {
            var host: HostBean? = hostFetcher.fetchHost(UrlHost.getFallbackUnionUrl())
            // 切备用
            if (host == null) {
                host = hostFetcher.fetchHost(UrlHost.getFallbackSecondaryUrl())
            }
            if (host != null) {
                LDLog.i("LDHotfixManager -> step getHost: ${LDUtil.toJson(host)}")
                // UrlHost is not touched when both fetches return null.
                UrlHost.apply {
                    setUnionAppUrl(host.unionAppNewHost)
                    setSpaceUrl(host.unionAppOldHost)
                    setMidBaseUrl(host.middleBaseHost)
                    setMidDataUrl(host.middleDataHost)
                    setStoreUrl(host.storeApiHost)
                }
            }
            proceedNext()
        } catch (e: Exception) {
            LDLog.e("LDHotfixManager -> step getHost fail: ${e.message}")
            proceedNext()
        }
    }
}
