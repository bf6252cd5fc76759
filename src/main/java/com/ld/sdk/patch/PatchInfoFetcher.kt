/*
 * Asks the update service whether a hotfix patch is available for this app and SDK build. All
 * identifying data travels in request headers while the POST body is empty JSON. The reply is
 * parsed into an LDResult wrapping LDPatchInfo.
 */
package com.ld.sdk.patch

import com.ld.sdk.PrilaLor
import com.ld.sdk.bean.LDResult
import com.ld.sdk.core.bean.LDPatchInfo
import com.ld.sdk.net.HttpClientManager
import com.ld.sdk.net.UrlHost
import com.ld.sdk.util.LDDeviceUtils
import com.ld.sdk.util.PrilaLorUtils
import com.ld.sdk.util.LDUtil
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class PatchInfoFetcher {

    /**
     * Blocks the calling thread on OkHttp's execute. Returns null on any exception, a non-200 HTTP
     * status, an empty body or a result code other than 200. A 200 result without data yields an
     * empty LDPatchInfo instead of null.
     */
    fun fetchPatchInfo(): LDPatchInfo? {
        val mediaType = "application/json".toMediaTypeOrNull()
        val body = "".toRequestBody(mediaType)
        val requestId = LDUtil.genUUID()
        var baseVer = 0
        try {
            val sdkVer = PrilaLor.getSdkVersionCode().toInt()
            // Rounds down to the thousand, so 12345 becomes 12000; a version code that does not
            // parse as an integer leaves it at 0.
            baseVer = sdkVer / 1000 * 1000
        } catch (e: Exception) {
        }

        val request = Request.Builder().url(UrlHost.getSpaceUrl() + "/member/pay/config/checkHotUpdate")
            .post(body)
            .addHeader("sdkAppId", "YOUR_SDK_APP_ID")
            .addHeader("appId", PrilaLor.getAppId())
            .addHeader("channelId", PrilaLor.getChannelId())
            .addHeader("subChannelId", PrilaLor.getSubChannelId())
            .addHeader("sdkVersion", PrilaLor.getSdkVersionCode())
            .addHeader("sdkBaseVersion", baseVer.toString())
            .addHeader("sdkBuildVersion", PrilaLor.getSdkVersionCode())
            .addHeader("clientVersion", LDDeviceUtils.getAppVersionCode())
            .addHeader("androidVersion", LDDeviceUtils.getSDKVersionCode().toString())
            .addHeader("model", LDDeviceUtils.getModel())
            .addHeader("brand", LDDeviceUtils.getBrand())
            .addHeader("isLdPlayer", PrilaLorUtils.isLdPlayer().toString())
            .addHeader("mnqVersion", PrilaLorUtils.getEmulatorVersion() ?: "")
            .addHeader("openId", PrilaLorUtils.getOpenId() ?: "")
            .addHeader("requestId", requestId)
            .build()
        try {
            val client = HttpClientManager.instance.client

            val response = client.newCall(request).execute()
            try {
                var data = ""
                if (response.code == 200) {
                    response.body?.charStream()?.use { reader ->
                        data = reader.readText()
                    }
                }
                val result: LDResult<LDPatchInfo>? = if (data.isNotEmpty()) LDUtil.toLDResult(data, LDPatchInfo::class.java) else null
                val code = result?.code
                return if (result != null && code == 200) {
                    result.data ?: LDPatchInfo()
                } else {
                    null
                }
            } finally {
                // Runs on every path out of the inner try, including the return, so the response
                // is always closed.
                response.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
