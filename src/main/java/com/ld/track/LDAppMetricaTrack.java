/*
 * Wraps the AppMetrica analytics SDK in a lazily created singleton whose constructor restores
 * cached user ids from KeyValueStore. init activates AppMetrica once, and only when the key is
 * non-empty and the library class can be loaded. reportEvent adds shared device, app and user
 * fields to the caller's JSON and sends it as a string. updateUser stores the ids for later events
 * and pushes a user profile. Events and profiles sent before a successful init are dropped, not
 * queued, but ids set earlier still reach every later event.
 */
package com.ld.track;

import android.text.TextUtils;

import com.ld.sdk.PrilaLor;
import com.ld.sdk.util.LDLog;
import com.ld.track.data.cache.KeyValueStore;
import com.ld.track.utils.DeviceInfoUtils;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;
import io.appmetrica.analytics.profile.Attribute;
import io.appmetrica.analytics.profile.UserProfile;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LDAppMetricaTrack {
    /**
     * Set only at the end of a successful init; reportEvent and reportUserProfile check it and
     * silently skip their work while it is false.
     */
    private boolean initialized;
    /**
     * Filled from the cache at construction or by updateUser; while still null, org.json's put
     * removes the app_uid key instead of writing a value.
     */
    private String mAppUserId;
    private String mPlatformUserId;

    /**
     * Runs once, when SingletonHolder is first loaded, so cached ids are present before the first
     * event is built.
     */
    private LDAppMetricaTrack() {
        loadUserIdFromCache();
    }

    public static LDAppMetricaTrack getInstance() {
        return SingletonHolder.instance;
    }

    public void init(String appKey) {
        // An empty key or a missing library returns before initialized is set, so a later call
        // with a valid setup can still activate.
        if (TextUtils.isEmpty(appKey)) {
            LDLog.e("AppMetrica init return");
            return;
        }
        if (!isAppMetricaAvailable()) {
            LDLog.e("AppMetrica unavailable");
            return;
        }
        // After a successful activation, repeat calls return here, so a different key or test mode
        // passed later is ignored.
        if (initialized) {
            return;
        }
        AppMetricaConfig.Builder builder = AppMetricaConfig.newConfigBuilder(appKey);
        if (PrilaLor.isTestMode()) {
            builder.withLogs();
        }
        // Events are flushed every 5 seconds; session, revenue, ANR and crash tracking are off,
        // and only advertising identifier tracking is on.
        builder.withDispatchPeriodSeconds(5).withSessionsAutoTrackingEnabled(false).withRevenueAutoTrackingEnabled(false)
                .withAdvIdentifiersTracking(true).withAnrMonitoring(false).withNativeCrashReporting(false)
                .withCrashReporting(false);

        AppMetrica.activate(PrilaLor.getApp(), builder.build());
        LDLog.e("AppMetrica init");
        initialized = true;
    }

    public void reportEvent(String key) {
        reportEvent(key, null);
    }

    public void reportEvent(String key, JSONObject jsonObject) {
        if (initialized) {
            // The caller's JSONObject is changed in place, and common fields replace any
            // same-named keys it already had, such as language.
            String value = addCommonFields(jsonObject).toString();
            LDLog.i("AppMetrica reportEvent: " + key + ", value: " + value);
            AppMetrica.reportEvent(key, value);
        }
    }

    private JSONObject addCommonFields(JSONObject jsonObject) {
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        // A failure in any put skips every later field, so the returned object may be only partly
        // filled.
        try {
            jsonObject.put("game_id", PrilaLor.getAppId());
            jsonObject.put("sdk_version", PrilaLor.getSdkVersionCode());
            jsonObject.put("open_version", PrilaLor.getOpenVersionCode());
            jsonObject.put("language", Locale.getDefault().getLanguage());
            jsonObject.put("openid", DeviceInfoUtils.getOpenId());
            jsonObject.put("mnq_mac", DeviceInfoUtils.getEmulatorMac());
            jsonObject.put("mnq_version", DeviceInfoUtils.getEmulatorVersion());
            jsonObject.put("app_name", DeviceInfoUtils.getAppName(PrilaLor.getApp()));
            jsonObject.put("app_package_name", DeviceInfoUtils.getPackageName(PrilaLor.getApp()));
            jsonObject.put("app_version", DeviceInfoUtils.getAppVersion(PrilaLor.getApp()));
            // 渠道号和子渠道号
            jsonObject.put("channel_id", PrilaLor.getChannelId());
            jsonObject.put("sub_channel_id", PrilaLor.getSubChannelId());

            // AppUserId 和 PlatformUserId
            jsonObject.put("app_uid", mAppUserId);
            jsonObject.put("platform_uid", mPlatformUserId);
        } catch (Exception ignored) {
        }
        return jsonObject;
    }

    /**
     * 加载登录id
     */
    public void loadUserIdFromCache() {
        // The cached value is a JSON object that may hold app_uid and platform_uid; a missing key
        // leaves the matching field unchanged.
        String jsonString = KeyValueStore.getInstance().getString("key_login_id", "");
        if (TextUtils.isEmpty(jsonString)) {
            // 如果缓存没有登录信息, 直接返回
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has("app_uid")) {
                mAppUserId = jsonObject.optString("app_uid", "");
            }

            if (jsonObject.has("platform_uid")) {
                mPlatformUserId = jsonObject.optString("platform_uid", "");
            }
            LDLog.i("AppMetrica loadUserIdFromCache:" + mAppUserId + "," + mPlatformUserId);
        } catch (JSONException e) {
            LDLog.e(e);
        }
    }

    /**
     * 更新用户 id 为了在下次 track 的事件中带上
     *
     * @param appUserId      sdk 用户id
     * @param platformUserId 三方平台的用户 id
     */
    public void updateUser(String appUserId, String platformUserId) {
        // The fields change even before init, so later events carry the new ids although no
        // profile is reported for them.
        mAppUserId = appUserId;
        mPlatformUserId = platformUserId;
        reportUserProfile(appUserId, platformUserId);
    }

    private void reportUserProfile(String appUserId, String platformUserId) {
        if (initialized) {
            UserProfile userProfile = UserProfile.newBuilder()
                    .apply(Attribute.customString("app_uid").withValue(appUserId))
                    .apply(Attribute.customString("platform_uid").withValue(platformUserId)).build();
            // The AppMetrica profile id is the SDK user id, and the platform id is sent only as a
            // custom attribute.
            AppMetrica.setUserProfileID(appUserId);
            AppMetrica.reportUserProfile(userProfile);
        }
    }

    private boolean isAppMetricaAvailable() {
        try {
            // Probing by class name lets this class load and run when the AppMetrica dependency is
            // absent.
            Class.forName("io.appmetrica.analytics.AppMetrica");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Class-loading rules create the instance once, thread-safely, on the first getInstance call.
     */
    private static class SingletonHolder {
        private static final LDAppMetricaTrack instance = new LDAppMetricaTrack();
    }
}
