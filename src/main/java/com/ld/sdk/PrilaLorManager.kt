/*
 * The SDK's entry point, backed by one eager instance. init reads ids and keys from string
 * resources, stores them in PrilaLor, and sets up networking, tracking and downloads; it answers
 * only after the hotfix step finishes. Silent login and page login both end in the private login,
 * which keeps the session in memory, in preferences and in the tracking stores. The page path
 * opens ProxyActivity with LoginPage, which answers through loginByAccount or onLoginPageClosed.
 * Every server call goes through request, which runs off the main thread and answers on it. The
 * float view needs a session and follows onResume and onPause while floatWanted holds.
 */
package com.ld.sdk

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.google.gson.Gson
import com.ld.sdk.api.SdkApiModel
import com.ld.sdk.bean.LDResult
import com.ld.sdk.bean.LDSession
import com.ld.sdk.core.bean.LDProductInfo
import com.ld.sdk.core.bean.LDProductQueryParam
import com.ld.sdk.core.bean.LdGamePayInfo
import com.ld.sdk.internal.LDCallback
import com.ld.sdk.internal.LDCallback1
import com.ld.sdk.internal.LDException
import com.ld.sdk.internal.LDLoginCallback
import com.ld.sdk.internal.LDNotLoginException
import com.ld.sdk.internal.LDPayCallback
import com.ld.sdk.net.NetManager
import com.ld.sdk.net.RequestConfig
import com.ld.sdk.net.dns.DnsManager
import com.ld.sdk.net.monitor.LDNetMonitorManager
import com.ld.sdk.patch.HotfixManager
import com.ld.sdk.protocol.IProtocol
import com.ld.sdk.ui.LoginPage
import com.ld.sdk.ui.ProxyActivity
import com.ld.sdk.util.ContextCompatHelper
import com.ld.sdk.util.LDLog
import com.ld.sdk.util.LDSp
import com.ld.sdk.util.LDUtil
import com.ld.sdk.util.LdMgUtil
import com.ld.sdk.util.ResIdManager
import com.ld.track.LDAppMetricaPlugin
import com.ld.track.LDAppMetricaTrack
import com.ld.track.data.cache.KeyValueStore
import com.liulishuo.filedownloader.FileDownloader
import org.json.JSONObject
import retrofit2.Call

/**
 * The SDK's entry: init, account, store and pay, and the float view.
 */
class PrilaLorManager private constructor() {
    /**
     * Source of loginApiService and storeApiService for the calls below.
     */
    private val api = SdkApiModel()
    /**
     * Set by login and cleared by a successful logout; savedSession falls back to preferences when
     * this is null.
     */
    private var session: LDSession? = null
    /**
     * Kept after silentLogin, even when that call fails, so a logout from the float view can
     * report onLogout to it.
     */
    private var silentCallback: LDLoginCallback? = null
    /**
     * Answered at most once: loginByAccount or onLoginPageClosed reads it and then sets it to
     * null.
     */
    private var pageCallback: LDLoginCallback? = null
    private var floatView: View? = null
    /**
     * Set by showFloatView and cleared by logout and unInit; onResume redraws the view only while
     * it holds.
     */
    private var floatWanted = false

    fun init(activity: Activity, callback: LDCallback<Boolean>) {
        val app = activity.application
        // A resource id of 0 counts as missing and yields an empty string.
        fun string(name: String) = ResIdManager.getString(app, name).let { if (it == 0) "" else app.getString(it) }
        val appId = string("ld_app_id")
        val appKey = string("ld_app_key")
        // Both values are required; failing here skips all setup, so PrilaLor keeps its empty
        // defaults.
        if (appId.isEmpty() || appKey.isEmpty()) {
            callback.done(false, LDException("ld_app_id or ld_app_key is empty"))
            return
        }
        // Runs before the network setup, because HttpClientManager's client reads the id and key
        // from PrilaLor when it is first built.
        PrilaLor.setUp(app, appId, appKey, string("ld_channel_id"), string("ld_sub_channel_id"))
        NetManager.setConfig(RequestConfig.RequestConfigBuilder().addTrack(LDAppMetricaPlugin(string("ld_appmetrica_key"))).build())
        NetManager.getInstance().init(app)
        FileDownloader.setup(app)
        DnsManager.getInstance().init()
        LDNetMonitorManager.getInstance().init(true, 500, 30)
        (LdMgUtil.getInstance().getClassInstance(AUTO_TRACK_MODULE) as? IProtocol)?.init(app)
        // The callback waits for the hotfix step, then reports success on the main thread whatever
        // that step returns.
        HotfixManager().start(app, LDCallback1 { patched ->
            LDLog.i("PrilaLorManager -> hotfix done: $patched")
            LDUtil.runMain { callback.done(true, null) }
        })
    }

    fun silentLogin(activity: Activity, callback: LDLoginCallback) {
        silentCallback = callback
        // Checks memory first, then the session that an earlier login saved in preferences.
        val token = savedSession()?.token
        if (token.isNullOrEmpty()) {
            callback.onError("no saved login")
            return
        }
        // On success the silent caller receives the uid and the token.
        login(mapOf("token" to token)) { s, error ->
            if (s != null) callback.onSuccess(s.uid, s.token) else callback.onError(error)
        }
    }

    fun showLoginView(activity: Activity, callback: LDLoginCallback) {
        // Checked before pageCallback is stored, so a rejected request leaves any earlier callback
        // in place.
        if (!ContextCompatHelper.assertValidRequest(activity)) {
            callback.onError("activity is finishing or destroyed")
            return
        }
        pageCallback = callback
        // act_impl names the IActivity class that ProxyActivity runs, here LoginPage.
        activity.startActivity(Intent(activity, ProxyActivity::class.java).putExtra("act_impl", LoginPage::class.java.name))
    }

    /**
     * The login page's request: answers its callback once, then the page closes.
     */
    fun loginByAccount(account: String, done: () -> Unit) {
        login(mapOf("account" to account)) { s, error ->
            val callback = pageCallback
            // Cleared before done closes the page, so the onLoginPageClosed that follows finds
            // nothing and sends no onLogout after the success.
            pageCallback = null
            // Unlike silent login, the second value passed to onSuccess here is the username, not
            // the token.
            if (s != null) callback?.onSuccess(s.uid, s.username) else callback?.onError(error)
            done()
        }
    }

    /**
     * If the page closes with its callback still set, no login happened, and the caller hears
     * onLogout.
     */
    fun onLoginPageClosed() {
        pageCallback?.onLogout()
        pageCallback = null
    }

    /**
     * Only a reply with data counts. The session is then kept in memory, saved as JSON under
     * KEY_SESSION, stored as key_login_id with app_uid and platform_uid, and passed to the
     * tracker. Otherwise the error text is the exception message or "login fail".
     */
    private fun login(body: Map<String, String>, done: (LDSession?, String) -> Unit) {
        request(api.loginApiService.login(body)) { result, e ->
            val s = result?.data
            if (s != null) {
                session = s
                LDSp.getInstance(PrilaLor.getApp()).put(KEY_SESSION, LDUtil.toJson(s))
                KeyValueStore.getInstance().putString("key_login_id",
                    JSONObject().put("app_uid", s.uid).put("platform_uid", s.username).toString())
                LDAppMetricaTrack.getInstance().updateUser(s.uid, s.username)
                done(s, "")
            } else {
                done(null, e?.message ?: "login fail")
            }
        }
    }

    /**
     * JSON of the current session, or an empty string when no one is logged in.
     */
    fun getLoginInfo(): String = session?.let { LDUtil.toJson(it) } ?: ""

    fun logout(activity: Activity, callback: LDCallback<Boolean>) {
        // Without a session the call fails at once with LDNotLoginException, and no request is
        // sent.
        val s = session ?: return callback.done(false, LDNotLoginException())
        request(api.loginApiService.logout(mapOf("token" to s.token))) { _, e ->
            if (e == null) {
                session = null
                LDSp.getInstance(PrilaLor.getApp()).put(KEY_SESSION, "")
                floatWanted = false
                removeFloatView()
            }
            callback.done(e == null, e)
        }
    }

    fun showFloatView(activity: Activity?) {
        // Without a session nothing is drawn, and floatWanted stays unchanged.
        val s = session ?: return
        if (activity == null) return
        floatWanted = true
        // Removing the old view first keeps at most one float view attached across repeated calls.
        removeFloatView()
        val view = TextView(activity).apply {
            id = ResIdManager.getId(activity, "ld_float_view")
            text = s.username
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#3F51B5"))
            setPadding(24, 12, 24, 12)
            setOnClickListener {
                // A successful logout here is reported to the silent-login caller through
                // onLogout.
                logout(activity, LDCallback { ok, _ -> if (ok) silentCallback?.onLogout() })
            }
        }
        // Placed at the top-start corner, over the activity's content.
        activity.addContentView(view, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))
        floatView = view
    }

    private fun removeFloatView() {
        // Detaches the view from whichever parent holds it; a view that is already detached is
        // simply forgotten.
        floatView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        floatView = null
    }

    fun reportCpLogin(loginInfo: String?, callback: LDCallback<Boolean>) {
        // Fails without sending a request when the info is empty or no one is logged in.
        if (loginInfo.isNullOrEmpty()) return callback.done(false, LDException("login info is empty"))
        val s = session ?: return callback.done(false, LDNotLoginException())
        // Reported by name only; tokenCode stays empty.
        val token = LDTrackToken().apply { tokenName = "cp_login" }
        PrilaLor.trackEvent(token, Bundle().apply {
            putString("login_info", loginInfo)
            putString("uid", s.uid)
        }, callback)
    }

    fun queryProducts(param: LDProductQueryParam, callback: LDCallback<List<LDProductInfo>>) {
        // The list, or null together with the error, goes straight to the callback.
        request(api.storeApiService.products(mapOf("currency" to param.currency))) { result, e ->
            callback.done(result?.data, e)
        }
    }

    fun showChargeView(activity: Activity, payInfo: LdGamePayInfo, callback: LDPayCallback) {
        val s = session ?: return callback.onError(LDNotLoginException())
        // amount is commodityPrice as a decimal string, so 499 is sent as "499".
        val body = mapOf(
            "uid" to s.uid, "token" to s.token, "cpOrderId" to payInfo.cpOrderId, "cpUserId" to payInfo.cpUserId,
            "productId" to payInfo.productId, "tradeName" to payInfo.tradeName, "currency" to payInfo.currencyType,
            "amount" to payInfo.commodityPrice.toString(), "transparentParams" to payInfo.transparentParams,
        )
        request(api.storeApiService.createOrder(body)) { result, e ->
            val order = result?.data
            when {
                // A success reply without data carries no exception, hence the "order fail"
                // fallback.
                order == null -> callback.onError(e ?: LDException("order fail"))
                // Only the state "paid" is success; any other state, such as "pending", becomes an
                // error naming the order and its state.
                order.isPaid -> callback.onSuccess(s.uid, order.orderId)
                else -> callback.onError(LDException("order ${order.orderId} is ${order.state}"))
            }
        }
    }

    fun onResume(activity: Activity) {
        if (floatWanted) showFloatView(activity)
    }

    fun onPause(activity: Activity) {
        // floatWanted is left as it is, so the next onResume draws the view again.
        removeFloatView()
    }

    /**
     * Drops the float view and both login callbacks; the session is kept.
     */
    fun unInit(activity: Activity) {
        floatWanted = false
        removeFloatView()
        silentCallback = null
        pageCallback = null
    }

    /**
     * A missing or unparsable saved value yields null through runCatching.
     */
    private fun savedSession(): LDSession? = session ?: runCatching {
        Gson().fromJson(LDSp.getInstance(PrilaLor.getApp()).getString(KEY_SESSION), LDSession::class.java)
    }.getOrNull()

    /**
     * Runs the call on the SDK's executor and answers on the main thread: the result when the server
     * says 200, else an LDException with its message.
     */
    private fun <T> request(call: Call<LDResult<T>>, done: (LDResult<T>?, LDException?) -> Unit) {
        PrilaLor.getExecutor().execute {
            val answer: Pair<LDResult<T>?, LDException?> = try {
                // body() is null for a non-2xx HTTP status, which falls through to the "empty
                // response" error.
                val result = call.execute().body()
                // Only code 200 succeeds. Otherwise the error text comes from message, then msg,
                // so code 500 with msg "busy" and no message yields LDException("busy").
                if (result != null && result.isSuccess) result to null
                else null to LDException(result?.message ?: result?.msg ?: "empty response")
            } catch (e: Exception) {
                LDLog.e(e)
                // Network and parse failures are logged and wrapped, so done always gets exactly
                // one of a result or an exception.
                null to LDException(e)
            }
            // done runs on the main thread, so callers can touch views from it.
            LDUtil.runMain { done(answer.first, answer.second) }
        }
    }

    companion object {
        private const val KEY_SESSION = "ld_session"
        /**
         * Loaded by name; if the class is absent, the cast yields null and init skips it.
         */
        private const val AUTO_TRACK_MODULE = "com.ld.track.auto.impl.LDAutoTrackProtocol"
        /**
         * Created eagerly with the class, so every caller shares this one state.
         */
        private val instance = PrilaLorManager()

        @JvmStatic
        fun getInstance(): PrilaLorManager = instance
    }
}
