package com.ld.sdk

import android.content.Context
import android.os.Bundle

/**
 * A tracking backend that NetManager hands events to.
 */
interface NetPlugin {
    fun init(context: Context)

    /**
     * True when events are reported by name, false when by code.
     */
    fun useTokenName(): Boolean

    fun trackEvent(event: String, bundle: Bundle?)
}
