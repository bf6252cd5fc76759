package com.ld.sdk.bean

/**
 * A logged-in account as the server answers it.
 */
data class LDSession(val uid: String = "", val username: String = "", val token: String = "")
