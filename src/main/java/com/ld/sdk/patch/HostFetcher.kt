/*
 * Fetches the server domain synchronously from a given base URL and returns the HostBean inside
 * the response.
 */
package com.ld.sdk.patch

import com.ld.sdk.net.LDApiModel
import com.ld.sdk.patch.bean.HostBean
import java.io.IOException

class HostFetcher : LDApiModel<HostApi>() {

    override val apiClass: Class<HostApi> get() {
        return HostApi::class.java
    }

    @Throws(IOException::class)
    fun fetchHost(url: String): HostBean? {
        // execute blocks the calling thread, and Retrofit gives a null body for a non-success
        // response, so the method then returns null.
        val result = getApiService(url)
            .fetchServerDomain()
            .execute()
            .body()
        return result?.data
    }
}
