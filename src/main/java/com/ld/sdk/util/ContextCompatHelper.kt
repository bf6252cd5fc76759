/*
 * Reports whether a context can still serve a request by checking that the Activity behind it is
 * neither finishing nor destroyed.
 */
package com.ld.sdk.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

object ContextCompatHelper {

    /**
     * A null activity counts as destroyed.
     */
    private fun isDestroy(activity: Activity?): Boolean {
        return if (activity == null) {
            true
        } else {
            activity.isFinishing || activity.isDestroyed
        }
    }

    fun assertValidRequest(context: Context): Boolean {
        val isDestroy = when (context) {
            is Activity -> {
                isDestroy(context)
            }
            is ContextWrapper -> {
                if ( context.baseContext is Activity) {
                    isDestroy(context.baseContext as Activity)
                } else {
                    // Wrappers around non-Activity contexts, like any other context, are treated
                    // as valid.
                    return true
                }
            }
            else -> {
                return true
            }
        }
        return !isDestroy
    }

}
