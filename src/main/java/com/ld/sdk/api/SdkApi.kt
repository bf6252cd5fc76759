/*
 * Retrofit endpoints that post a JSON map body and get a reply wrapped in LDResult. products is
 * marked SIGN_ONLY, while the others use ApiSecurity's default level.
 */
package com.ld.sdk.api

import com.google.gson.JsonElement
import com.ld.sdk.bean.LDOrder
import com.ld.sdk.bean.LDResult
import com.ld.sdk.bean.LDSession
import com.ld.sdk.core.bean.LDProductInfo
import com.ld.sdk.net.annotation.ApiSecurity
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface SdkApi {

    /**
     * By account ("account") or by a saved session ("token").
     */
    @POST("user/login")
    @ApiSecurity
    fun login(@Body body: Map<String, String>): Call<LDResult<LDSession>>

    /**
     * The reply's data is untyped JSON; PrilaLorManager.logout only checks whether the call
     * succeeded.
     */
    @POST("user/logout")
    @ApiSecurity
    fun logout(@Body body: Map<String, String>): Call<LDResult<JsonElement>>

    @POST("store/products")
    @ApiSecurity(ApiSecurity.SecurityLevel.SIGN_ONLY)
    fun products(@Body body: Map<String, String?>): Call<LDResult<List<LDProductInfo>>>

    @POST("store/order")
    @ApiSecurity
    fun createOrder(@Body body: Map<String, String?>): Call<LDResult<LDOrder>>
}
