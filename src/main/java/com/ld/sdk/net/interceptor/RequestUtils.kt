/*
 * Small helpers for request signing: a flat query string and a POST test.
 */
package com.ld.sdk.net.interceptor

import okhttp3.HttpUrl
import okhttp3.Request

fun HttpUrl.queryString(): String =
    queryParameterNames.joinToString("&") { "$it=${queryParameter(it) ?: ""}" }

fun Request.isPost(): Boolean = method == "POST"
