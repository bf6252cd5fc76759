package com.prilalor.demo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ld.sdk.PrilaLor;
import com.ld.sdk.net.HttpClientManager;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.ld.track.auto.LDAutoTrackHelper;
import com.prilalor.demo.MainActivity;
import com.prilalor.demo.R;
import com.prilalor.server.SdkServer;
import com.unity3d.player.UnityPlayer;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The Unity side under Robolectric: one game Activity set as UnityPlayer.currentActivity, the
 * server stand-in, and commands by MainActivity method name. Activities that the SDK starts are
 * launched as Android would; type, click and back act on the one in front.
 */
public class UnityHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Activity game;
    public final SdkServer server;
    /** "method message" of each UnitySendMessage since the last clear. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<Activity> screens = new ArrayList<>();

    public UnityHost(boolean logs) throws Exception {
        if (logs) {
            ShadowLog.stream = System.out;
        }
        PrintStream out = System.out;
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                if (line != null && line.startsWith("UnitySendMessage ")) {
                    events.add(line.substring(line.indexOf(' ', 17) + 1));
                }
                super.println(line);
            }
        });
        server = SdkServer.start(app);
        server.reset();
        // Android would start FileDownloader's service on bind: hand Robolectric its binder.
        Class<FileDownloadService.SeparateProcessService> svc = FileDownloadService.SeparateProcessService.class;
        IBinder binder = Robolectric.buildService(svc).create().get().onBind(new Intent(app, svc));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, svc), binder);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        // The game's own button, in the middle, clear of the SDK's float view; its click is tracked as
        // the build-time instrumentation would do.
        Button enter = new Button(game);
        enter.setId(R.id.entryGameBtn);
        enter.setText("Enter game");
        enter.setOnClickListener(LDAutoTrackHelper::trackViewOnClick);
        game.setContentView(enter, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * A host whose SDK is initialised, with Unity's messages so far cleared.
     */
    public static UnityHost initialized() throws Exception {
        UnityHost host = new UnityHost(false);
        host.run("Init_LeiDian");
        host.events.clear();
        return host;
    }

    /**
     * Logs in through the SDK's login page; answers Unity's last message.
     */
    public String login(String account) throws Exception {
        run("ShowLogin_LeiDian");
        run("type ld_login_account " + account);
        run("click ld_login_btn");
        return events.get(events.size() - 1);
    }

    /**
     * One line: a MainActivity method and its arguments, or type/click/back on the front screen.
     */
    public void run(String line) throws Exception {
        String[] p = line.trim().split("\\s+", 3);
        switch (p[0]) {
            case "type":
                ((TextView) view(p[1])).setText(p.length > 2 ? p[2] : "");
                break;
            case "click":
                view(p[1]).performClick();
                break;
            case "back":
                front().onBackPressed();
                break;
            case "hosts":
                server.setHostTable(com.google.gson.JsonParser.parseString(line.trim().substring(6)).getAsJsonObject());
                break;
            case "patch":
                server.setPatch(Integer.parseInt(p[1]), patchZip());
                break;
            default:
                call(line.trim().split("\\s+"));
        }
        settle();
    }

    private void call(String[] words) throws Exception {
        for (Method m : MainActivity.class.getMethods()) {
            if (m.getName().equals(words[0]) && m.getParameterCount() == words.length - 1) {
                Object[] args = new Object[words.length - 1];
                for (int i = 0; i < args.length; i++) {
                    args[i] = m.getParameterTypes()[i] == long.class ? Long.parseLong(words[i + 1]) : words[i + 1];
                }
                m.invoke(null, args);
                return;
            }
        }
        throw new IllegalArgumentException("no MainActivity." + words[0] + " with " + (words.length - 1) + " arguments");
    }

    /**
     * A patch as the server ships it: a zip holding sdk_patch.apk, here one that no one signed.
     */
    public static byte[] patchZip() throws java.io.IOException {
        java.io.ByteArrayOutputStream apk = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(apk)) {
            z.putNextEntry(new java.util.zip.ZipEntry("classes.dex"));
            z.write("not a dex".getBytes());
        }
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(zip)) {
            z.putNextEntry(new java.util.zip.ZipEntry("sdk_patch.apk"));
            z.write(apk.toByteArray());
        }
        return zip.toByteArray();
    }

    public Activity front() {
        return screens.isEmpty() ? game : screens.get(screens.size() - 1);
    }

    public android.view.View view(String idName) {
        Activity a = front();
        android.view.View v = a.findViewById(a.getResources().getIdentifier(idName, "id", a.getPackageName()));
        if (v == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + a.getClass().getSimpleName());
        }
        return v;
    }

    /**
     * Runs the main looper until the SDK is idle: no due work and no new events for a while,
     * within 30 seconds, launching each activity the SDK starts.
     */
    public void settle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        int quiet = 0;
        while (quiet < 20 && System.currentTimeMillis() < deadline) {
            int before = events.size();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            boolean launched = launchStarted();
            screens.removeIf(Activity::isFinishing);
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && !launched && before == events.size() && !sdkBusy();
            quiet = idle ? quiet + 1 : 0;
            Thread.sleep(25);
        }
        System.out.flush();
    }

    /**
     * A request of the SDK's client or a task of its executor still running.
     */
    private static boolean sdkBusy() {
        boolean calls = PrilaLor.getApp() != null && HttpClientManager.getInstance().getClient().dispatcher().runningCallsCount() > 0;
        return calls || ((ThreadPoolExecutor) PrilaLor.getExecutor()).getActiveCount() > 0;
    }

    private boolean launchStarted() {
        Intent intent = shadowOf(front()).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        if (intent == null || intent.getComponent() == null) {
            return false;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
            // Started over the game's activity, so not the root of its task: back finishes it.
            shadowOf(screen).setIsTaskRoot(false);
            screens.add(screen);
            return true;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
