/*
 * Holds the optional callbacks a request can fire (URL, retry, cooling-off) and a list of
 * NetPlugin tracks, assembled through the nested fluent builder. Setters on the builder store
 * values and return the builder for chaining, and build() passes the builder to the secondary
 * constructor, which reads each value once. The built config exposes tracks as an immutable list,
 * while the builder keeps its own mutable one.
 */
package com.ld.sdk.net

import com.ld.sdk.NetPlugin
import com.ld.sdk.bean.CoolingOffBean
import okhttp3.internal.toImmutableList

class RequestConfig {
    val onUrl: ((url: String) -> Unit)?
    val onRetry: (() -> Unit)?
    val onCoolingOff: ((data:CoolingOffBean) -> Unit)?
    val tracks: List<NetPlugin>

    /**
     * Uses an empty builder, so all three callbacks are null and tracks is empty.
     */
    constructor() : this(RequestConfigBuilder())

    constructor(builder: RequestConfigBuilder) {
        onUrl = builder.getOnUrl()
        onRetry = builder.getOnRetry()
        onCoolingOff = builder.getOnCoolingOff()
        tracks = builder.getTracks().toImmutableList()
    }

    class RequestConfigBuilder {

        private var onUrl: ((url: String) -> Unit)? = null
        private var onRetry: (() -> Unit)? = null
        private var onCoolingOff: ((bean:CoolingOffBean) -> Unit)? = null
        private val tracks: MutableList<NetPlugin> = mutableListOf()

        fun getOnUrl(): ((url: String) -> Unit)? {
            return onUrl
        }

        fun getOnRetry(): (() -> Unit)? {
            return onRetry
        }

        fun getOnCoolingOff(): ((bean:CoolingOffBean) -> Unit)? {
            return onCoolingOff
        }

        /**
         * Returns the builder's own list, so edits made through it show up in any config built
         * afterwards.
         */
        fun getTracks(): MutableList<NetPlugin> {
            return tracks
        }

        fun setOnUrl(onUrl: (url: String) -> Unit):RequestConfigBuilder {
            this.onUrl = onUrl
            return this
        }

        fun setOnRetry(onRetry:   () -> Unit): RequestConfigBuilder {
            this.onRetry = onRetry
            return this
        }

        fun setOnCoolingOff(onCoolingOff: (bean:CoolingOffBean) -> Unit): RequestConfigBuilder {
            this.onCoolingOff = onCoolingOff
            return this
        }

        fun addTrack(track: NetPlugin): RequestConfigBuilder {
            tracks.add(track)
            return this
        }

        /**
         * May be called more than once, and each call reads the builder's state at that moment.
         */
        fun build(): RequestConfig {
            return RequestConfig(this)
        }

    }

}
