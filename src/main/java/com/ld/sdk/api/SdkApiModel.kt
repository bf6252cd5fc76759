/*
 * Binds LDApiModel to the SdkApi interface that PrilaLorManager's calls use.
 */
package com.ld.sdk.api

import com.ld.sdk.net.LDApiModel

class SdkApiModel : LDApiModel<SdkApi>() {
    override val apiClass: Class<SdkApi>
        get() = SdkApi::class.java
}
