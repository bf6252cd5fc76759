package com.ld.sdk.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ld.sdk.IActivity
import com.ld.sdk.PrilaLorManager
import com.ld.sdk.util.ResIdManager

/**
 * The SDK's login page, run inside ProxyActivity: an account field, a login and a close button.
 */
class LoginPage : IActivity {
    private var activity: Activity? = null

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        this.activity = activity
        activity.setContentView(ResIdManager.getLayout(activity, "ld_activity_login"))
        fun <T : View> find(name: String): T = activity.findViewById<T>(ResIdManager.getId(activity, name))!!
        val account = find<EditText>("ld_login_account")
        val error = find<TextView>("ld_login_error")
        val login = find<View>("ld_login_btn")
        login.setOnClickListener {
            val name = account.text.toString().trim()
            if (name.isEmpty()) {
                error.text = "Please enter an account"
                error.visibility = View.VISIBLE
                return@setOnClickListener
            }
            login.isEnabled = false
            PrilaLorManager.getInstance().loginByAccount(name) { activity.finish() }
        }
        find<View>("ld_login_close").setOnClickListener {
            activity.finish()
        }
    }

    /**
     * Back closes the page as the close button does.
     */
    override fun onBackPressed(): Boolean {
        activity?.finish()
        return false
    }

    /**
     * Leaving the page without a login is a cancel; after a login there is nothing left to answer.
     */
    override fun finish() {
        PrilaLorManager.getInstance().onLoginPageClosed()
        activity = null
    }
}
