/*
 * Builds Retrofit services over the SDK's shared OkHttpClient with Gson conversion. Each createApi
 * call builds a new Retrofit for the given base URL.
 */
package com.ld.sdk.net

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient private constructor() {

    fun <T> createApi(url: String, apiClass: Class<T>): T = Retrofit.Builder()
        .baseUrl(url)
        .client(HttpClientManager.instance.client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(apiClass)

    companion object {
        private val instance = ApiClient()

        @JvmStatic
        fun getInstance(): ApiClient = instance
    }
}
