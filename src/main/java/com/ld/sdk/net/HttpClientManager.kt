/*
 * The client is built lazily on the first access to instance, reading the app id and key from
 * PrilaLor at that moment. It must therefore first be used after init's setUp, and later changes
 * to those values are not seen. Interceptors run in the order they were added.
 */
package com.ld.sdk.net

import com.ld.sdk.PrilaLor
import com.ld.sdk.net.dns.LDDns
import com.ld.sdk.net.interceptor.CurlInterceptor
import com.ld.sdk.net.interceptor.DecryptInterceptor
import com.ld.sdk.net.interceptor.SecurityInterceptor
import okhttp3.OkHttpClient

/**
 * The SDK's one OkHttpClient, built on first use from what init read.
 */
class HttpClientManager private constructor() {

    val client: OkHttpClient = OkHttpClient.Builder()
        .dns(LDDns())
        .addInterceptor(RetryInterceptor())
        .addInterceptor(NetMonitorInterceptor())
        .addInterceptor(SecurityInterceptor(PrilaLor.getAppId(), PrilaLor.getAppKey()))
        .addInterceptor(DecryptInterceptor(PrilaLor.getAppKey()))
        .apply { if (PrilaLor.getDebugLogEnable()) addInterceptor(CurlInterceptor()) }
        .build()

    companion object {
        @JvmStatic
        val instance: HttpClientManager by lazy { HttpClientManager() }
    }
}
