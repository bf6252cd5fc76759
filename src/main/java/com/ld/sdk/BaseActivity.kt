/*
 * An empty Activity subclass that other activities can extend.
 */
package com.ld.sdk

import android.app.Activity

open class BaseActivity : Activity()
