/*
 * Caches one service instance of type T per base URL, built by ApiClient from the subclass's
 * apiClass. Each service property reads its host from UrlHost on every access and then goes
 * through getApiService, so baseApiService and loginApiService share one instance. After clear,
 * later accesses build new instances.
 */
package com.ld.sdk.net

import java.util.concurrent.ConcurrentHashMap

/**
 * 内部model类
 */
abstract class LDApiModel<T> {
    private var defaultMap = ConcurrentHashMap<String, T>()

    companion object {
        /**
         * 登录路径
         */
        fun getLoginPath(): String = "user/login"
    }

    protected abstract val apiClass:Class<T>


    //基础服务类
    val baseApiService: T
        get() = getApiService(UrlHost.getMidBaseUrl())

    //空间服务类
    val spaceApiService: T
        get() = getApiService(UrlHost.getSpaceUrl())

    //大数据服务类
    val middleDataApiService: T
        get() = getApiService(UrlHost.getMidDataUrl())

    //商店服务类
    val storeApiService: T
        get() = getApiService(UrlHost.getStoreUrl())

    //联运服务类
    val unionAppService: T
        get() = getApiService(UrlHost.getUnionAppUrl())

    //登录服务类
    val loginApiService: T
        get() = getApiService(UrlHost.getMidBaseUrl())


    /**
     * 按url缓存服务实例,已存在时复用先放入的实例
     */
    fun getApiService(url: String): T {
        var obj = defaultMap[url]
        if (obj == null) {
            obj =
                ApiClient.getInstance().createApi(
                    url,
                    apiClass
                )
            // If another thread stored an instance for this URL first, that one is kept and
            // returned, and the one just built is dropped.
            val existing = defaultMap.putIfAbsent(url, obj)
            if (existing != null) {
                obj = existing
            }
        }
        @Suppress("UNCHECKED_CAST")
        return obj as T
    }

    fun clear() {
        defaultMap.clear()
    }

}
