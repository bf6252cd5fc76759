/*
 * Describes a patch and the previous usable patch: their versions, download URL and md5 values.
 */
package com.ld.sdk.core.bean

data class LDPatchInfo(
    var patchVersion: Int = 0,
    var downloadUrl: String? = null,
    var md5: String? = null,
    var preUsablePatchVersion: Int = 0,
    var preUsablePatchMd5: String? = null,
)
