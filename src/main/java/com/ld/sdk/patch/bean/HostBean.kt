package com.ld.sdk.patch.bean

/**
 * @Des: 域名资源
 */
data class HostBean(val unionAppNewHost: String? = "",
                    val unionAppOldHost: String? = "",
                    val middleBaseHost: String? = "",
                    val middleDataHost: String? = "",
                    val storeApiHost: String? = "")
