/*
 * Signs outgoing requests according to the ApiSecurity level on the Retrofit service method, and
 * also encrypts POST bodies at full level. The method is found through the Invocation tag that
 * Retrofit attaches. Unannotated or NONE calls pass through untouched. One timestamp feeds both
 * key derivation and the timestamp header. The request id, signature and app id headers are then
 * added before the rebuilt request proceeds.
 */
package com.ld.sdk.net.interceptor

import com.google.gson.GsonBuilder
import com.ld.sdk.net.annotation.ApiSecurity
import com.ld.sdk.net.crypto.AesCipher
import com.ld.sdk.net.crypto.Md5Hasher
import com.ld.sdk.net.entity.ApiSecurityParam
import com.ld.sdk.util.LDUtil
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer
import retrofit2.Invocation

class SecurityInterceptor(
    private val appId: String,
    private val appKey: String
) : Interceptor {
    private val tag = "SecurityInterceptor"

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        val invocation = originalRequest.tag(Invocation::class.java)
        val method = invocation?.method()
        val securityLevel = method
            ?.getAnnotation(ApiSecurity::class.java)
            ?.level ?: return chain.proceed(originalRequest)

        if (securityLevel == ApiSecurity.SecurityLevel.NONE) return chain.proceed(originalRequest)

        val timestamp = System.currentTimeMillis()
        val password = AesCipher.instance.shuffleString(appKey, timestamp) ?: ""
        val reqId = LDUtil.genUUID()

        // POST signs exactly the body that will be sent, while other methods sign the query
        // string.
        val dataToSign: String = if (originalRequest.isPost()) {
            val buffer = Buffer()
            originalRequest.body?.writeTo(buffer)
            val rawBody = buffer.readUtf8()

            // Empty bodies are never encrypted, so an empty POST signs and sends an empty string.
            if (rawBody.isEmpty() || securityLevel == ApiSecurity.SecurityLevel.SIGN_ONLY) {
                rawBody
            } else {
                val encryptedBody = AesCipher.instance.encrypt(rawBody, password)
                GsonBuilder().disableHtmlEscaping().create().toJson(ApiSecurityParam(encryptedBody))
            }
        } else {
            originalRequest.url.queryString()
        }

        // Example: password p, timestamp 1000, reqId r and data a=1 give the MD5 of p1000ra=1.
        val sign = Md5Hasher.instance.md5(password + timestamp + reqId + dataToSign)

        val processedRequest = originalRequest.newBuilder()
            .header("requestId", reqId)
            .header("timestamp", timestamp.toString())
            .header("sign", sign)
            .header("appId", appId)
            .method(
                originalRequest.method,
                if (originalRequest.isPost()) dataToSign.toRequestBody("application/json; charset=utf-8".toMediaType()) else null
            ).build()

        return chain.proceed(processedRequest)
    }
}
