/*
 * Robolectric tests of login, silent login, the float view, logout and the cp login report. They
 * are driven by UnityHost commands and checked against the Unity messages in host.events. Each
 * test starts on an initialised host with no messages and ends with Logout_LeiDian.
 */
package com.prilalor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.ld.sdk.util.ResIdManager;
import com.ld.track.data.cache.KeyValueStore;
import com.prilalor.demo.host.UnityHost;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private UnityHost host;

    @Before
    public void setUp() throws Exception {
        host = UnityHost.initialized();
    }

    @After
    public void tearDown() throws Exception {
        host.run("Logout_LeiDian");
    }


    @Test
    public void loginPageLogsInAndSavesTheIdsForTracking() throws Exception {
        String event = host.login("alice");
        // The backreference \1 makes the uid in the JSON equal the userId, so for userId:42 the
        // payload must start {"uid":"42". The same uid and account are expected under
        // key_login_id.
        assertTrue(event, event.matches("onLoginSuccess_LeiDianSDK userId:(\\d+)\\|\\{\"uid\":\"\\1\",\"username\":\"alice\",\"token\":\"\\w+\"}"));
        String uid = event.replaceAll(".*userId:(\\d+).*", "$1");
        assertEquals("{\"app_uid\":\"" + uid + "\",\"platform_uid\":\"alice\"}", KeyValueStore.getInstance().getString("key_login_id", ""));
        assertTrue(host.front() == host.game);
    }

    @Test
    public void emptyAccountStaysOnThePageAndBackCancels() throws Exception {
        host.run("ShowLogin_LeiDian");
        // The account field was never typed, so the page shows its error and sends Unity nothing.
        host.run("click ld_login_btn");
        TextView error = (TextView) host.view("ld_login_error");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(host.events.isEmpty());
        host.run("back");
        assertEquals(List.of("onLoginCancel_LeiDianSDK 用户关闭登录页"), host.events);
        assertTrue(host.front() == host.game);
    }

    @Test
    public void serverRefusalIsALoginFail() throws Exception {
        assertEquals("onLoginFail_LeiDianSDK account name is not valid", host.login("no!"));
    }

    @Test
    public void silentLoginFloatViewAndItsLogout() throws Exception {
        host.login("carol");
        String token = host.events.get(0).replaceAll(".*\"token\":\"(\\w+)\".*", "$1");
        String uid = host.events.get(0).replaceAll(".*userId:(\\d+).*", "$1");
        // Re-initialising makes the SDK log in silently, answering the same uid and token as the
        // page login.
        host.run("OnDestroy");
        host.run("Init_LeiDian");
        assertTrue(host.events.contains("SILENT_LOGIN_SUCCESS userId:" + uid + ",token:" + token));
        assertEquals("carol", floatText());
        // The float view is removed on pause and returns on resume; clicking it logs out and
        // removes it.
        host.run("OnPause");
        assertNull(floatText());
        host.run("OnResume");
        assertEquals("carol", floatText());
        host.events.clear();
        host.run("click ld_float_view");
        assertEquals(List.of("SDK_LOGOUT SDK主动退出登录"), host.events);
        assertNull(floatText());
    }

    @Test
    public void unknownTokenFailsSilentLogin() throws Exception {
        host.login("dave");
        // The server no longer knows the saved token, so the silent login at the next init fails.
        host.server.forgetTokens();
        host.run("OnDestroy");
        host.events.clear();
        host.run("Init_LeiDian");
        assertTrue(host.events.toString(), host.events.contains("SILENT_LOGIN_FAIL token is not valid"));
    }

    @Test
    public void logoutWhenLoggedInAndOut() throws Exception {
        host.login("erin");
        host.events.clear();
        host.run("Logout_LeiDian");
        // The second logout finds no one logged in and fails.
        host.run("Logout_LeiDian");
        assertEquals(List.of("onLogoutSuccess_LeiDianSDK 登出成功",
                "onLogoutFail_LeiDianSDK com.ld.sdk.internal.LDNotLoginException: not login"), host.events);
    }

    @Test
    public void cpLoginReportGoesToAppMetricaOnlyWhenLoggedInWithText() throws Exception {
        // This call comes before login, and any message it answers is dropped by the clear. Of the
        // three calls, only role-1 while logged in is expected to reach AppMetrica, so the count
        // is 1.
        MainActivity.ReportCpLogin_LeiDian("role-1");
        host.login("frank");
        host.events.clear();
        MainActivity.ReportCpLogin_LeiDian("");
        MainActivity.ReportCpLogin_LeiDian("role-1");
        host.settle();
        assertEquals("onReportCpLoginFail_LeiDianSDK 上传登录事件失败com.ld.sdk.internal.LDException: login info is empty", host.events.get(0));
        assertEquals("onReportCpLoginSucc_LeiDianSDK 上传登录事件成功", host.events.get(1));
        long reports = ShadowLog.getLogs().stream()
                .filter(l -> l.msg.startsWith("AppMetrica reportEvent: cp_login") && l.msg.contains("\"login_info\":\"role-1\"")).count();
        assertEquals(1, reports);
    }

    private View floatView() {
        // Searched on the game activity, whatever screen is in front.
        return host.game.findViewById(ResIdManager.getId(host.game, "ld_float_view"));
    }

    private String floatText() {
        View v = floatView();
        return v == null ? null : ((TextView) v).getText().toString();
    }
}
