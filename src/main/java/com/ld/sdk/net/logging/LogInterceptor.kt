/*
 * Builds an OkHttp interceptor that writes request and response summaries to the Android log. NONE
 * skips logging entirely. Levels at or above HEADERS add headers, and BODY adds bodies as well.
 * Builder collects the settings, and build() copies them into the interceptor's read-only fields.
 */
package com.ld.sdk.net.logging

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer

/**
 * Logs each call at the chosen level, requests under one tag and responses under another.
 */
class LogInterceptor private constructor(builder: Builder) : Interceptor {
    private val level = builder.level
    private val priority = builder.priority
    private val requestTag = builder.requestTag
    private val responseTag = builder.responseTag

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (level == LogLevel.NONE) return chain.proceed(request)
        val sb = StringBuilder("--> ${request.method} ${request.url}")
        // The >= test relies on LogLevel's ordering, so any level comparing at or above HEADERS
        // also prints headers.
        if (level >= LogLevel.HEADERS) request.headers.forEach { (k, v) -> sb.append("\n$k: $v") }
        if (level == LogLevel.BODY) {
            request.body?.let { body -> sb.append("\n").append(Buffer().also { body.writeTo(it) }.readUtf8()) }
        }
        Log.println(priority, requestTag, sb.toString())

        val start = System.nanoTime()
        val response = chain.proceed(request)
        // Elapsed time covers the rest of the chain and the network. Integer division truncates,
        // so 1,999,999 ns logs as 1 ms.
        val ms = (System.nanoTime() - start) / 1_000_000
        val rb = StringBuilder("<-- ${response.code} ${response.request.url} (${ms}ms)")
        if (level >= LogLevel.HEADERS) response.headers.forEach { (k, v) -> rb.append("\n$k: $v") }
        // peekBody copies the body, so the caller can still read the response afterwards.
        if (level == LogLevel.BODY) rb.append("\n").append(response.peekBody(Long.MAX_VALUE).string())
        Log.println(priority, responseTag, rb.toString())
        return response
    }

    class Builder {
        /**
         * Defaults are the BASIC level, DEBUG priority, and the tags Request and Response.
         */
        internal var level = LogLevel.BASIC
        internal var priority = Log.DEBUG
        internal var requestTag = "Request"
        internal var responseTag = "Response"

        fun setLevel(level: LogLevel) = apply { this.level = level }

        /**
         * An android.util.Log priority, such as Log.INFO (4).
         */
        fun log(priority: Int) = apply { this.priority = priority }

        fun request(tag: String) = apply { requestTag = tag }

        fun response(tag: String) = apply { responseTag = tag }

        fun build() = LogInterceptor(this)
    }
}
