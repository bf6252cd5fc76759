/*
 * Restores readable responses for calls whose reply carries the header encryptresponse set to
 * true. The body is parsed as an LDResult with string data. On success that string is decrypted
 * with a key derived from the app key and the reply's own time. The result is parsed back into
 * JSON and serialized again with the other fields, so callers receive data as a JSON value instead
 * of cipher text. Any other reply passes through unchanged.
 */
package com.ld.sdk.net.interceptor

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.ld.sdk.bean.LDResult
import com.ld.sdk.net.crypto.AesCipher
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class DecryptInterceptor(private val appKey: String) : Interceptor {
    private val tag = "DecryptInterceptor"

    override fun intercept(chain: Interceptor.Chain): Response {
        var response = chain.proceed(chain.request())
        if ("true" == response.header("encryptresponse")) {
            // 加密响应返回
            val body = response.body ?: return response
            val contentType = body.contentType()
            // string() consumes the body, so both branches below must attach a new one.
            val res = body.string()
            val result = GsonBuilder().disableHtmlEscaping().create()
                .fromJson<LDResult<String>>(res, (ResponseTypeToken().type))
            if (result.isSuccess) {
                // A missing time falls back to 0 when the key is derived.
                val pwd = AesCipher.instance.shuffleString(appKey, result.time ?: 0)
                val data = AesCipher.instance.decrypt(result.data ?: "", pwd ?: "")
                val newResult = LDResult(
                    JsonParser.parseString(data),
                    result.code,
                    result.message,
                    result.msg,
                    result.time
                )
                val dataJson = GsonBuilder().disableHtmlEscaping().create()
                    .toJson(newResult)
                response = response.newBuilder()
                    .body(dataJson.toResponseBody("application/json; charset=utf-8".toMediaType()))
                    .build()
            } else {
                // 响应体已被读取，需重新放回
                response = response.newBuilder()
                    .body(res.toResponseBody(contentType))
                    .build()
            }
        }
        return response
    }
}
