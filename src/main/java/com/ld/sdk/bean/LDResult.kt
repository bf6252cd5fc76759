/*
 * The server's reply wrapper; only code 200 counts as success.
 */
package com.ld.sdk.bean

data class LDResult<T>(
    val data: T?,
    val code: Int,
    val message: String?,
    val msg: String?,
    val time: Long?,
) {
    val isSuccess: Boolean
        get() = code == 200
}
