/*
 * Declares the Retrofit GET call that returns the server domain as a HostBean wrapped in LDResult.
 */
package com.ld.sdk.patch

import com.ld.sdk.bean.LDResult
import com.ld.sdk.net.annotation.ApiSecurity
import com.ld.sdk.patch.bean.HostBean
import retrofit2.Call
import retrofit2.http.GET

interface HostApi {

    @GET("commonConfig/getServerDomain")
    @ApiSecurity
    fun fetchServerDomain(): Call<LDResult<HostBean>>
}
