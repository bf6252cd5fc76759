/*
 * Runs the patch flow end to end through a UnityHost. A first init after clearing all patches
 * downloads patch 31010. A second init finds the zip, unzips it, rejects the APK's signature and
 * falls back to the base SDK, which still reports init success. It then deletes the refused APK
 * and downloads again. Each step is checked by its LDSDK log line.
 */
package com.ld.sdk.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ld.sdk.util.LDFileUtils;
import com.prilalor.demo.host.UnityHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * FileDownloader is a singleton: this class keeps its own JVM (surefire does not reuse forks).
 */
@RunWith(RobolectricTestRunner.class)
public class HotfixFlowTest {
    static boolean logged(String text) {
        // Substring match over every LDSDK line logged since the last clear.
        return ShadowLog.getLogsForTag("LDSDK").stream().anyMatch(l -> l.msg.contains(text));
    }

    static void awaitLog(UnityHost host, String text) throws Exception {
        // Settles the host again and again for up to 30 s. The final assert makes a timeout fail
        // with the missing text.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!logged(text) && System.currentTimeMillis() < deadline) {
            host.settle();
        }
        assertTrue("no log: " + text, logged(text));
    }

    @Test
    public void downloadsThePatchThenRefusesItsSignatureAndFallsBack() throws Exception {
        UnityHost host = new UnityHost(false);
        host.run("Init_LeiDian");
        // Deleting the parent of the patch folder removes every version, so the next init finds no
        // zip.
        LDFileUtils.deleteDirectory(new File(PatchFileManager.INSTANCE.getPatchDir(31010)).getParentFile());
        host.run("patch 31010");
        ShadowLog.clear();
        // Destroy and init rerun the patch check against the patch info now set.
        host.run("OnDestroy");
        host.run("Init_LeiDian");
        assertTrue(logged("step checkUsablePatch new zip exist: false"));
        awaitLog(host, "downloadPatch success");
        assertTrue(PatchFileManager.INSTANCE.getPatchZipFile(31010).exists());

        ShadowLog.clear();
        host.run("OnDestroy");
        host.run("Init_LeiDian");
        assertTrue(logged("step checkUsablePatch new sign is same: true"));
        assertTrue(logged("step checkApkFile unZip end"));
        assertTrue(logged("step checkApkFile fail"));
        assertTrue(logged("[done false] by use base patch fail"));
        assertTrue(host.events.contains("onInitSuccess_LeiDianSDK SDK初始化完成"));
        // The refused patch is deleted for a fresh download.
        assertFalse(PatchFileManager.INSTANCE.getPatchApkFile(31010).exists());
        awaitLog(host, "downloadPatch success");
    }
}
