/*
 * Runs a first init on a fresh host, without initialized(). The silent login finds no saved login,
 * and its failure reaches Unity before the init success.
 */
package com.prilalor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prilalor.demo.host.UnityHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    @Test
    public void initAnswersSuccessThenSilentLoginFailsOnFirstRun() throws Exception {
        UnityHost host = new UnityHost(false);
        // Only this command has run, so host.events holds exactly this init's messages, in order.
        host.run("Init_LeiDian");
        assertEquals(Arrays.asList("SILENT_LOGIN_FAIL no saved login", "onInitSuccess_LeiDianSDK SDK初始化完成"), host.events);
        // The hot-update config came from the stand-in: an empty patch info, not an unreachable config.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("step getConfig result: {\"patchVersion\":0")));
    }
}
