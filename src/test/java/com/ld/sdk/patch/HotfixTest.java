/*
 * Tests the patch pieces one at a time: the server's host table, the fallback to the last used
 * patch, the proxy Activity's patch resources, the choice of usable patch, pruning of old patch
 * folders, download preconditions, unzipping the APK and recording the version used. Step tests
 * build a HotfixManager while the main looper stays paused, run a single step, then wait on the
 * manager's executor before asserting. LDHotfixSession is a shared singleton, reset for each
 * manager.
 */
package com.ld.sdk.patch;

import static com.ld.sdk.patch.HotfixFlowTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.google.gson.JsonObject;
import com.ld.sdk.core.bean.LDPatchInfo;
import com.ld.sdk.internal.LDDownloadCallback;
import com.ld.sdk.net.UrlHost;
import com.ld.sdk.patch.step.CheckApkStep;
import com.ld.sdk.patch.step.CheckUsablePatchStep;
import com.ld.sdk.patch.step.FinishStep;
import com.ld.sdk.util.LDFileUtils;
import com.ld.sdk.util.LDSp;
import com.ld.sdk.util.LDUtil;
import com.prilalor.demo.host.UnityHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import dalvik.system.DexClassLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HotfixTest {
    private PatchFileManager files;
    private final LDHotfixSession session = LDHotfixSession.INSTANCE;
    private UnityHost host;

    @Before
    public void setUp() throws Exception {
        host = UnityHost.initialized();
        files = PatchFileManager.INSTANCE;
        // The parent of version 1's folder holds every version's folder, so each test starts with
        // no patches on disk.
        LDFileUtils.deleteDirectory(new File(files.getPatchDir(1)).getParentFile());
        ShadowLog.clear();
    }

    /**
     * A manager with its context set; the main looper stays paused, so only the step under test runs.
     */
    private HotfixManager manager() {
        HotfixManager m = new HotfixManager();
        // The done callback does nothing. The session is reset afterwards so that nothing from
        // start or from earlier tests reaches the step under test.
        m.start(host.app, done -> { });
        session.reset();
        return m;
    }

    private static void await(HotfixManager m) throws Exception {
        // Queues an empty task and blocks until it runs, so work the step queued before it has
        // been taken up first.
        m.getExecutor().submit(() -> { }).get();
    }

    private File writeZip(int version) throws Exception {
        File zip = files.getPatchZipFile(version);
        // The md5 of this file is what the usable-patch checks compare against.
        Files.write(zip.toPath(), UnityHost.patchZip());
        return zip;
    }

    private static LDPatchInfo patch(int version, String md5, int preVersion, String preMd5) {
        LDPatchInfo p = new LDPatchInfo();
        p.setPatchVersion(version);
        // Version 0 stands for "no new patch" and gets no download URL.
        p.setDownloadUrl(version > 0 ? "https://space-test.example/patch/" + version + "/sdk_patch.zip" : null);
        p.setMd5(md5);
        p.setPreUsablePatchVersion(preVersion);
        p.setPreUsablePatchMd5(preMd5);
        return p;
    }

    @Test
    public void hostTableOfTheServerShowsUpInUrlHost() throws Exception {
        JsonObject table = new JsonObject();
        table.addProperty("unionAppNewHost", "union.example");
        table.addProperty("unionAppOldHost", "space-test.example");
        table.addProperty("middleBaseHost", "usercenter.example");
        table.addProperty("storeApiHost", "store-{area}.example");
        host.server.setHostTable(table);
        host.run("OnDestroy");
        // Re-initializing makes the SDK fetch the table just set.
        host.run("Init_LeiDian");
        assertEquals("https://union.example", UrlHost.INSTANCE.getUnionAppUrl());
        assertEquals("https://usercenter.example", UrlHost.INSTANCE.getMidBaseUrl());
        assertEquals("https://store-en.example", UrlHost.INSTANCE.getStoreUrl());
        // The table sets no mid-data host, so that URL keeps its default.
        assertEquals("https://middata.example", UrlHost.INSTANCE.getMidDataUrl());
    }

    @Test
    public void unreachableConfigChecksTheLastUsedPatch() throws Exception {
        // Uses the same key that FinishStep writes.
        LDSp.getInstance(host.app).put("ld_sdk_last_use_patch", 31009);
        // An unresolvable space host makes the config request fail, which sends the flow to the
        // last used patch. finally puts the test host back.
        UrlHost.INSTANCE.setSpaceUrl("space-unreachable.invalid");
        try {
            host.run("OnDestroy");
            host.run("Init_LeiDian");
        } finally {
            UrlHost.INSTANCE.setSpaceUrl("space-test.example");
        }
        assertTrue(logged("step getConfig result: null"));
        assertTrue(logged("step checkLastUse: 31009"));
        // No files exist for 31009, so the APK check fails, yet init still succeeds without a
        // patch.
        assertTrue(logged("step checkApkFile fail"));
        assertTrue(host.events.contains("onInitSuccess_LeiDianSDK SDK初始化完成"));
    }

    @Test
    public void proxyActivityTakesResourcesAssetsAndClassesFromTheLoadedPatch() throws Exception {
        // New objects the app does not otherwise use, so assertSame proves the page returns
        // exactly what the session holds.
        Resources resources = new Resources(host.app.getAssets(), host.app.getResources().getDisplayMetrics(),
                host.app.getResources().getConfiguration());
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        DexClassLoader loader = new DexClassLoader(writeZip(31010).getPath(), host.app.getCacheDir().getPath(), null,
                getClass().getClassLoader());
        session.setResources(resources);
        session.setAssetManager(assets);
        session.setDexClassLoader(loader);
        try {
            // Opening the login page brings up the Activity that the asserts inspect.
            host.run("ShowLogin_LeiDian");
            Activity page = host.front();
            assertSame(resources, page.getResources());
            assertSame(assets, page.getAssets());
            assertSame(loader, page.getClassLoader());
        } finally {
            session.reset();
            // back closes the login page so it does not stay in front.
            host.run("back");
        }
    }

    @Test
    public void usablePatchChoiceNewThenPreUsableThenNone() throws Exception {
        // The zip is written first, so the md5 given to the check matches the file on disk.
        String md5 = LDUtil.md5(writeZip(31012));
        HotfixManager m = manager();
        // A new patch whose md5 matches its zip is chosen.
        session.setPatchInfo(patch(31012, md5, 0, null));
        new CheckUsablePatchStep(m).run();
        await(m);
        assertEquals(31012, session.getTargetPatchVersion());

        String preMd5 = LDUtil.md5(writeZip(31011));
        m = manager();
        // Version 0 means no new patch, so the pre-usable 31011, whose md5 matches, is chosen.
        session.setPatchInfo(patch(0, null, 31011, preMd5));
        new CheckUsablePatchStep(m).run();
        await(m);
        assertEquals(31011, session.getTargetPatchVersion());

        // Outside the 31xxx range of this build, or not newer than it: no patch is used.
        m = manager();
        session.setPatchInfo(patch(32001, md5, 31008, preMd5));
        new CheckUsablePatchStep(m).run();
        await(m);
        assertEquals(0, session.getTargetPatchVersion());
        assertTrue(logged("step checkUsablePatch don't need hotfix"));
    }

    @Test
    public void deleteOldPatchesKeepsFiveCountingTheExcluded() throws Exception {
        File root = new File(files.getPatchDir(1)).getParentFile();
        for (int v = 1; v <= 7; v++) {
            File dir = new File(files.getPatchDir(v));
            // Folders get modification times 1,000,000 ms apart, so version 1 is the oldest and 7
            // the newest.
            assertTrue(dir.setLastModified(1_000_000L * v));
        }
        // Version 2 is kept and counts toward the five. Of the other six, only the four newest (4
        // to 7) stay, so 1 and 3 are deleted.
        files.deleteOldPatches(new int[] {2});
        String[] left = root.list();
        Arrays.sort(left);
        assertEquals(Arrays.asList("2", "4", "5", "6", "7"), Arrays.asList(left));
    }

    @Test
    public void downloaderRefusesBadPatchesAndReportsOneOnDisk() throws Exception {
        List<String> answers = new ArrayList<>();
        LDDownloadCallback callback = new LDDownloadCallback() {
            @Override
            public void onError(Throwable e) {
                answers.add(e.getMessage());
            }

            @Override
            public void onProgress(long current, long total) {
            }

            @Override
            public void onSuccess(boolean exist, String filePath) {
                answers.add(exist + " " + filePath);
            }
        };
        // Each -1 comes with an error callback: for a null patch, for version 0, and for an empty
        // URL.
        assertEquals(-1, PatchDownloader.startDownload(null, callback));
        assertEquals(-1, PatchDownloader.startDownload(patch(0, "m", 0, null), callback));
        LDPatchInfo noUrl = patch(31015, "m", 0, null);
        noUrl.setDownloadUrl("");
        assertEquals(-1, PatchDownloader.startDownload(noUrl, callback));
        File zip = writeZip(31015);
        // With the zip already on disk the downloader returns -2 and reports success with exist
        // true and the file's path.
        assertEquals(-2, PatchDownloader.startDownload(patch(31015, "m", 0, null), callback));
        // The answers are all there right after the calls, so these callbacks run synchronously.
        assertEquals(Arrays.asList("patch is null", "patch is invalid", "patch downloadUrl is null", "true " + zip.getPath()), answers);
    }

    @Test
    public void checkApkStepUnzipsThePatchApk() throws Exception {
        writeZip(31014);
        HotfixManager m = manager();
        // Only the target version is set, and the step finds the zip by that version.
        session.setTargetPatchVersion(31014);
        new CheckApkStep(m).run();
        await(m);
        File apk = files.getPatchApkFile(31014);
        // The unzipped APK must itself be a zip holding classes.dex.
        try (ZipFile z = new ZipFile(apk)) {
            assertTrue(z.getEntry("classes.dex") != null);
        }
    }

    @Test
    public void finishStepRecordsTheLastUsedPatch() throws Exception {
        HotfixManager m = manager();
        // The target 31011 differs from the patch info's 31012, and the step must record the
        // target, the version actually used.
        session.setTargetPatchVersion(31011);
        session.setPatchInfo(patch(31012, "m", 0, null));
        new FinishStep(m).run();
        await(m);
        assertEquals(31011, LDSp.getInstance(host.app).getInt("ld_sdk_last_use_patch"));
    }
}
