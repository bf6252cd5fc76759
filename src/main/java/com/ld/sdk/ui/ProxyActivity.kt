/*
 * Hosts a pluggable screen: the class named by the "act_impl" intent extra is instantiated once
 * through LdMgUtil, cached as an IActivity, and lifecycle, input, result and configuration
 * callbacks are forwarded to it. Resources, assets and the class loader come from LDHotfixSession
 * when it supplies them, and fall back to the activity's own otherwise. Font scaling is forced
 * back to 1 so layouts ignore the system font size.
 */
package com.ld.sdk.ui

import android.content.Intent
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import com.ld.sdk.BaseActivity
import com.ld.sdk.IActivity
import com.ld.sdk.patch.LDHotfixSession
import com.ld.sdk.util.LdMgUtil

class ProxyActivity : BaseActivity() {
    /**
     * Resolved lazily by getActivityImpl and cleared in onDestroy; while it is null, every
     * forwarded call is a no-op.
     */
    private var mActivityImpl: IActivity? = null

    /**
     * @param savedInstanceState If the activity is being re-initialized after
     * previously being shut down then this Bundle contains the data it most
     * recently supplied in [onSaveInstanceState].  **Note: Otherwise it is null.**
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )
        // Runs after super so the implementation works with a fully created activity, and receives
        // this activity as its host.
        getActivityImpl()?.onCreate(this, savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        getActivityImpl()?.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        getActivityImpl()?.onRestoreInstanceState(savedInstanceState)
    }

    override fun onStart() {
        // Start, restart, resume, pause and stop notify the implementation before the framework's
        // own handling runs.
        getActivityImpl()?.onStart()
        super.onStart()
    }

    override fun onRestart() {
        getActivityImpl()?.onRestart()
        super.onRestart()
    }

    override fun onResume() {
        getActivityImpl()?.onResume()
        super.onResume()
    }

    override fun onPause() {
        getActivityImpl()?.onPause()
        super.onPause()
    }

    override fun onStop() {
        getActivityImpl()?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        getActivityImpl()?.onDestroy()
        // The reference is dropped only after forwarding; any later getActivityImpl call would
        // create a fresh instance from the intent.
        mActivityImpl = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        getActivityImpl()?.onNewIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        getActivityImpl()?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The implementation gets the key first; only a true result consumes it, while false or no
        // implementation falls through to default handling.
        return if (getActivityImpl()?.onKeyDown(keyCode, event) == true) {
            true
        } else super.onKeyDown(keyCode, event)
    }

    override fun finish() {
        getActivityImpl()?.finish()
        super.finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // This is the reverse of the key and touch pattern: true lets the default back handling
        // run, while false or an unresolved implementation means nothing else happens.
        if (getActivityImpl()?.onBackPressed() == true) {
            super.onBackPressed()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        getActivityImpl()?.onWindowFocusChanged(hasFocus)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        getActivityImpl()?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return if (getActivityImpl()?.dispatchTouchEvent(ev) == true) {
            true
        } else super.dispatchTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (getActivityImpl()?.onTouchEvent(event) == true) {
            true
        } else super.onTouchEvent(event)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        var tempNewConfig =newConfig
        getActivityImpl()?.let{
            // The implementation may substitute its own configuration, and a null return keeps the
            // incoming one.
            tempNewConfig = it.onConfigurationChanged(tempNewConfig)?:newConfig
        }
        if (tempNewConfig.fontScale != 1.0f){
            // Called only for its side effect: getResources resets a non-default font scale before
            // super applies the configuration.
            getResources()
        }
        super.onConfigurationChanged(tempNewConfig)
    }

    override fun getResources(): Resources {
        val resource = LDHotfixSession.resources?: super.getResources()
        // For example, a fontScale of 1.3 fails this check, so the resources are updated with a
        // default Configuration whose fontScale is 1, and later calls return them unchanged.
        return if (resource.configuration.fontScale == 1.0f){
            resource
        }else{
            // Reset font scaling so the UI ignores the system font size
            val configuration = Configuration()
            configuration.setToDefaults()
            resource.updateConfiguration(configuration, resource.displayMetrics)
            resource
        }
    }

    override fun getAssets(): AssetManager {
        return LDHotfixSession.assetManager?: super.getAssets()
    }

    override fun getClassLoader(): ClassLoader {
        return LDHotfixSession.dexClassLoader ?: super.getClassLoader()
    }

    private fun getActivityImpl():IActivity? {
        return try {
            // A missing or empty extra yields null without caching anything, so the lookup repeats
            // on every call.
            mActivityImpl?:intent?.getStringExtra("act_impl")?.takeIf { it.isNotEmpty() }?.let {
                mActivityImpl = LdMgUtil.getInstance().getClassInstance(it) as IActivity
                mActivityImpl
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
