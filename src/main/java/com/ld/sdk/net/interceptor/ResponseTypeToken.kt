/*
 * Captures the generic type LDResult<String> so Gson can deserialize it despite erasure.
 */
package com.ld.sdk.net.interceptor

import com.google.gson.reflect.TypeToken
import com.ld.sdk.bean.LDResult

internal class ResponseTypeToken : TypeToken<LDResult<String>>()
