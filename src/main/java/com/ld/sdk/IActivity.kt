package com.ld.sdk

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent

/**
 * A page that ProxyActivity runs: each Activity callback is forwarded here. The defaults leave the
 * Activity's own handling in place.
 */
interface IActivity {
    fun onCreate(activity: Activity, savedInstanceState: Bundle?)
    fun onSaveInstanceState(outState: Bundle) {}
    fun onRestoreInstanceState(savedInstanceState: Bundle) {}
    fun onStart() {}
    fun onRestart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}
    fun onNewIntent(intent: Intent) {}
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = false
    fun finish() {}

    /**
     * True lets the Activity's own back handling run.
     */
    fun onBackPressed(): Boolean = true
    fun onWindowFocusChanged(hasFocus: Boolean) {}
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}
    fun dispatchTouchEvent(ev: MotionEvent): Boolean = false
    fun onTouchEvent(event: MotionEvent): Boolean = false
    fun onConfigurationChanged(newConfig: Configuration): Configuration? = null
}
