/*
 * Logs each request as a single curl command, then passes the request on unchanged. Log lines over
 * 4000 characters are split into pieces.
 */
package com.ld.sdk.net.interceptor

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

/**
 * Curl模式请求拦截器
 */
class CurlInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        chain.request().let {
            logChunked("CurlInterceptor", buildCurl(it))
            return chain.proceed(it)
        }
    }

    private fun logChunked(tag: String, message: String) {
        val max = 4000
        if (message.length <= max) {
            Log.d(tag, message)
        } else {
            // A 9000-character command is logged as the pieces 0 to 4000, 4000 to 8000 and 8000 to
            // 9000.
            var i = 0
            while (i < message.length) {
                val end = minOf(i + max, message.length)
                Log.d(tag, message.substring(i, end))
                i += max
            }
        }
    }

    private fun buildCurl(request: Request): String {
        val sb = StringBuilder()
        sb.append("curl -X ${request.method} ")
        sb.append("\"${request.url}\" ")

        // 添加请求头
        for ((key, value) in request.headers) {
            sb.append("-H \"$key: $value\" ")
        }

        // 自动补 Content-Type（如果未显式设置）
        val contentType = request.body?.contentType()
        // The body's type is added only when the headers above have no explicit Content-Type.
        if (contentType != null && request.header("Content-Type") == null) {
            sb.append("-H \"Content-Type: $contentType\" ")
        }

        // 添加请求体
        request.body?.let { body ->
            Buffer().use { buffer ->
                body.writeTo(buffer)
                // The body is written into a separate buffer and read as UTF-8; a blank body adds
                // no -d flag.
                val bodyString = buffer.readUtf8()
                if (bodyString.isNotBlank()) {
                    sb.append("-d '$bodyString' ")
                }
            }
        }

        // trim drops the space left after the last part.
        return sb.toString().trim()
    }
}
