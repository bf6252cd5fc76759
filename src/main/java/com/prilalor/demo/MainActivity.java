/*
 * Bridges the PrilaLorManager SDK and a Unity player. Public static methods hand off to private
 * helpers. Each helper gets the current Unity activity, calls the matching SDK method, and reports
 * the outcome by sending a named message with a string payload to the GameObject named by
 * UNITY_GAME_OBJECT. Init_LeiDian starts the chain: a successful init requests a silent login,
 * then sends the init-success event. Payment outcomes are only logged, except that a not-logged-in
 * error opens the login view and retries the payment once login succeeds.
 */
package com.prilalor.demo;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;
import com.ld.sdk.PrilaLorManager;
import com.ld.sdk.core.bean.LDProductInfo;
import com.ld.sdk.core.bean.LDProductQueryParam;
import com.ld.sdk.core.bean.LdGamePayInfo;
import com.ld.sdk.internal.LDCallback;
import com.ld.sdk.internal.LDException;
import com.ld.sdk.internal.LDLoginCallback;
import com.ld.sdk.internal.LDNotLoginException;
import com.ld.sdk.internal.LDPayCallback;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Random;

/**
 * Although it extends Activity, none of its methods use the instance; everything is static and
 * works on UnityPlayer.currentActivity.
 */
public class MainActivity extends Activity {
    /**
     * Log tag shared by every Log call in this class.
     */
    private static final String TAG = "LD_UNITY_SDK";
    private static final String UNITY_GAME_OBJECT = "Global"; // Unity中接收消息的GameObject名称


    /**
     * 获取Activity引用
     */
    private static Activity getAct() {
        // Can be null, for example before the Unity player has an activity; every caller checks
        // this and then returns without sending any event, so Unity gets no reply in that case.
        return UnityPlayer.currentActivity;
    }

    /**
     * 初始化SDK
     */
    public static void Init_LeiDian() {
        initSDK();
    }

    /**
     * 显示登录界面
     */
    public static void ShowLogin_LeiDian() {
        // Passing null means nothing runs after the login result except the Unity events
        // themselves.
        showLoginView(null);
    }

    /**
     * 退出登录
     */
    public static void Logout_LeiDian() {
        logout();
    }

    /**
     * 显示支付界面
     *
     * @param productName  商品名称
     * @param productId    商品id
     * @param amount       支付金额
     * @param currencyType 货币类型
     * @param cpUserId     游戏自己的用户id
     */
    public static void ShowPay_LeiDian(String productName, String productId, long amount, String currencyType, String cpUserId) {
        showChargeView(productName, productId, amount, currencyType, cpUserId);
    }

    /**
     * 获取商品价格——使用默认货币类型
     */
    public static void GetProductInfo_LeiDian() {
        GetProductInfo();
    }

    /**
     * 获取商品价格——货币类型为美元
     */
    public static void GetProductInfoUSD_LeiDian() {
        GetProductInfoUSD();
    }

    /**
     * 上报CP登录事件
     *
     * @param loginInfo 登录信息
     */
    public static void ReportCpLogin_LeiDian(String loginInfo) {
        reportCpLogin(loginInfo);
    }

    /**
     * 初始化SDK
     */
    private static void initSDK() {
        Activity act = getAct();
        if (act == null) {
            return;
        }

        // The init result comes back through done; a null exception counts as success whatever the
        // Boolean value is.
        PrilaLorManager.getInstance().init(act, new LDCallback<Boolean>() {
            @Override
            public void done(Boolean aBoolean, LDException e) {
                if (null == e) {
                    // Silent login is requested before onInitSuccess is sent to Unity; its own
                    // outcome is reported separately as SILENT_LOGIN_SUCCESS, SILENT_LOGIN_FAIL or
                    // SDK_LOGOUT.
                    silentLogin();
                    sendEventToUnity("onInitSuccess_LeiDianSDK", "SDK初始化完成");
                } else {
                    // The failure payload is the exception's toString text, the same convention
                    // used by the other failure events here.
                    sendEventToUnity("onInitFail_LeiDianSDK", e.toString());
                }
            }
        });
    }

    /**
     * 静默登录——不会拉起登录UI界面
     */
    private static void silentLogin() {
        Activity act = getAct();
        if (act == null) {
            return;
        }
        PrilaLorManager.getInstance().silentLogin(act, new LDLoginCallback() {
            @Override
            public void onSuccess(String uid, String token) {
                // The float view is shown only after a successful silent login, using the activity
                // that is current when the callback runs rather than act.
                PrilaLorManager.getInstance().showFloatView(getAct());
                // Payload example: uid "42" and token "t1" give "userId:42,token:t1".
                sendEventToUnity("SILENT_LOGIN_SUCCESS", "userId:" + uid + ",token:" + token);
            }

            @Override
            public void onError(String error) {
                sendEventToUnity("SILENT_LOGIN_FAIL", error);
            }

            @Override
            public void onLogout() {
                // The SDK can report a logout on this same listener, and it is forwarded as
                // SDK_LOGOUT.
                sendEventToUnity("SDK_LOGOUT", "SDK主动退出登录");
            }
        });
    }

    /**
     * 显示登录界面
     */
    private static void showLoginView(LDCallback<Boolean> callback) {
        Activity act = getAct();
        if (act == null) {
            return;
        }

        PrilaLorManager.getInstance().showLoginView(act, new LDLoginCallback() {
            @Override
            public void onSuccess(String uid, String username) {
                // The payload joins the uid and the SDK's getLoginInfo() with "|", so uid "42"
                // gives "userId:42|" followed by that info string.
                sendEventToUnity("onLoginSuccess_LeiDianSDK", "userId:" + uid + "|" + PrilaLorManager.getInstance().getLoginInfo());
                // callback is null when the call comes from ShowLogin_LeiDian; showChargeView
                // passes one so it can retry a payment.
                if (callback != null) {
                    callback.done(true, null);
                }
            }

            @Override
            public void onError(String error) {
                sendEventToUnity("onLoginFail_LeiDianSDK", error);
                if (callback != null) {
                    // Wraps the error text so a waiting caller receives false together with an
                    // exception.
                    callback.done(false, new LDException(error));
                }
            }

            @Override
            public void onLogout() {
                // Closing the login page does not call callback, so a pending payment retry never
                // runs in that case.
                sendEventToUnity("onLoginCancel_LeiDianSDK", "用户关闭登录页");
            }
        });
    }

    /**
     * 上报CP登录事件
     *
     * @param loginInfo 登录信息
     */
    private static void reportCpLogin(String loginInfo) {
        Activity activity = getAct();
        if (activity == null) {
            return;
        }
        // loginInfo goes to the SDK exactly as given; the activity is only checked for null, not
        // passed on.
        PrilaLorManager.getInstance().reportCpLogin(loginInfo, new LDCallback<Boolean>() {
            @Override
            public void done(Boolean aBoolean, LDException e) {
                if (null == e) {
                    sendEventToUnity("onReportCpLoginSucc_LeiDianSDK", "上传登录事件成功");
                } else {
                    sendEventToUnity("onReportCpLoginFail_LeiDianSDK", "上传登录事件失败" + e.toString());
                }
            }
        });
    }

    /**
     * 退出登录
     */
    private static void logout() {
        Activity act = getAct();
        if (act == null) {
            return;
        }
        PrilaLorManager.getInstance().logout(act, new LDCallback<Boolean>() {
            @Override
            public void done(Boolean aBoolean, LDException e) {
                if (null == e) {
                    sendEventToUnity("onLogoutSuccess_LeiDianSDK", "登出成功");
                } else {
                    sendEventToUnity("onLogoutFail_LeiDianSDK", e.toString());
                }
            }
        });
    }

    /**
     * 显示支付界面
     *
     * @param productName  商品名称
     * @param productId    商品id
     * @param amount       支付金额
     * @param currencyType 货币类型
     * @param cpUserId     游戏自己的用户id
     */
    private static void showChargeView(String productName, String productId, long amount, String currencyType, String cpUserId) {
        Activity act = getAct();
        if (act == null) {
            return;
        }

        // A new order id is drawn on every call, including the retry after login.
        // nextInt(100000000) gives 0 to 99999999 as plain decimal, so a draw of 4207 becomes
        // "4207" with no zero padding.
        String cpOrderId = String.valueOf(new Random().nextInt(100000000));

        LdGamePayInfo payInfo = new LdGamePayInfo();
        payInfo.tradeName = productName;
        payInfo.cpOrderId = cpOrderId; // 游戏订单号
        payInfo.productId = productId;
        payInfo.cpUserId = cpUserId;
        payInfo.currencyType = currencyType;
        // amount is passed through unchanged as the price; no unit conversion happens here.
        payInfo.commodityPrice = amount;
        payInfo.transparentParams = "透传参数";
        PrilaLorManager.getInstance().showChargeView(act, payInfo, new LDPayCallback() {
            @Override
            public void onSuccess(String uid, String orderId) {
                // Success and cancel are only logged; no Unity event is sent for either outcome.
                Log.i(TAG, "uid: " + uid + " 支付成功,订单:" + orderId);
            }

            @Override
            public void onError(LDException exception) {
                Log.e(TAG, exception.toString());
                // Only a not-logged-in error triggers recovery; any other error ends after the log
                // line.
                if (exception instanceof LDNotLoginException) {
                    //当前没有登录 调一次登录重新支付
                    showLoginView(new LDCallback<Boolean>() {
                        @Override
                        public void done(Boolean aBoolean, LDException e) {
                            // aBoolean is true only when showLoginView's onSuccess fires, so the
                            // payment is reopened with the same arguments and a fresh order id.
                            if (aBoolean) {
                                showChargeView(productName, productId, amount, currencyType, cpUserId);
                            }
                        }
                    });

                }
            }

            @Override
            public void onCancel() {
                Log.e(TAG, "sdk支付回调：支付失败");
            }
        });
    }

    /**
     * 获取商品信息
     */
    private static void GetProductInfo() {
        Activity act = getAct();
        if (act == null) {
            return;
        }

        // A default query param with no currency set, in contrast to GetProductInfoUSD.
        LDProductQueryParam param = new LDProductQueryParam();
        Log.i(TAG, "GetProductInfo");
        PrilaLorManager.getInstance().queryProducts(param, new LDCallback<List<LDProductInfo>>() {
            @Override
            public void done(List<LDProductInfo> result, LDException e) {
                if (null == e) {
                    Log.i(TAG, "onGetProductInfoSuccess_LeiDianSDK");
                    // The product list is serialized to JSON with Gson so that Unity receives it
                    // as a single string.
                    String jsonStr = new Gson().toJson(result);

                    sendEventToUnity("onGetProductInfoSuccess_LeiDianSDK", jsonStr);
                } else {
                    Log.i(TAG, "onGetProductInfoFail_LeiDianSDK");
                    sendEventToUnity("onGetProductInfoFail_LeiDianSDK", e.toString());
                }
            }
        });
    }

    /**
     * 获取商品信息(使用美元)
     */
    private static void GetProductInfoUSD() {
        Activity act = getAct();
        if (act == null) {
            return;
        }

        LDProductQueryParam param = new LDProductQueryParam();
        // Setting the currency is the only difference from GetProductInfo, apart from the event
        // names sent back.
        param.currency = "USD";
        Log.i(TAG, "GetProductInfoUSD");
        PrilaLorManager.getInstance().queryProducts(param, new LDCallback<List<LDProductInfo>>() {
            @Override
            public void done(List<LDProductInfo> result, LDException e) {
                if (null == e) {
                    Log.i(TAG, "onGetProductInfoUSDSuccess_LeiDianSDK");
                    String jsonStr = new Gson().toJson(result);
                    sendEventToUnity("onGetProductInfoUSDSuccess_LeiDianSDK", jsonStr);
                } else {
                    Log.i(TAG, "onGetProductInfoUSDFail_LeiDianSDK");
                    sendEventToUnity("onGetProductInfoUSDFail_LeiDianSDK", e.toString());
                }
            }
        });
    }

    /**
     * 发送消息到Unity中
     *
     * @param eventName  在Unity脚本中定义的方法名
     * @param eventValue 传递给Unity中的消息内容
     */
    private static void sendEventToUnity(String eventName, String eventValue) {
        try {
            // Every event goes to the same GameObject, and eventName must match a method on it for
            // the message to be received.
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, eventName, eventValue);
        } catch (Exception e) {
            // Catching here keeps a failed send from propagating into the SDK callback that called
            // this method.
            Log.e(TAG, "发送Unity事件失败:" + e.getMessage());
        }
    }

    /**
     * 转发 Activity 的 onResume 生命周期至 SDK
     */
    public static void OnResume() {
        Activity act = getAct();
        if (act == null) {
            return;
        }
        Log.i(TAG, "onResume → PrilaLorManager.onResume");
        // These lifecycle forwarders run only when called explicitly, because the class overrides
        // none of Activity's own lifecycle methods.
        PrilaLorManager.getInstance().onResume(act);
    }

    /**
     * 转发 Activity 的 onPause 生命周期至 SDK
     */
    public static void OnPause() {
        Activity act = getAct();
        if (act == null) {
            return;
        }
        Log.i(TAG, "onPause → PrilaLorManager.onPause");
        PrilaLorManager.getInstance().onPause(act);
    }

    /**
     * 转发 Activity 的 onDestroy 生命周期至 SDK
     */
    public static void OnDestroy() {
        Activity act = getAct();
        if (act == null) {
            return;
        }
        Log.i(TAG, "onDestroy → PrilaLorManager.unInit");
        // Destroy is forwarded as unInit rather than as a separate onDestroy call on the SDK.
        PrilaLorManager.getInstance().unInit(act);
    }
}
