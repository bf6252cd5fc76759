package com.ld.sdk.internal

/**
 * JNI bridge to the SDK's native library. Where the library is not loaded, every key is null.
 */
object LDNative {
    private val loaded = runCatching { System.loadLibrary("ldsdk") }.isSuccess

    private external fun nativeAliPdnsKey(): Array<String>?

    fun getAliPdnsKey(): Array<String>? = if (loaded) nativeAliPdnsKey() else null
}
