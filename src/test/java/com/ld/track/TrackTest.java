/*
 * Robolectric tests of the tracking SDK in a host that has already run Init_LeiDian. Most tests
 * trigger tracking through a host command or an LDAutoTrackHelper call. They then read each report
 * back through events(), which parses the LDSDK log line "AppMetrica reportEvent: <name>, value:
 * <json>". setUp clears the log first, so only this test's reports are found. The rest call the
 * property, fragment, JSON, config and id-cache helpers directly and check what they return or
 * what a later event carries.
 */
package com.ld.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ld.sdk.protocol.IProtocol;
import com.ld.sdk.util.LdMgUtil;
import com.ld.track.auto.IPageAutoTracker;
import com.ld.track.auto.LDAutoTrackHelper;
import com.ld.track.auto.target.TrackTarget;
import com.ld.track.auto.utils.FragmentUtils;
import com.ld.track.auto.utils.ViewInfoUtils;
import com.ld.track.data.cache.KeyValueStore;
import com.ld.track.utils.JSONUtils;
import com.prilalor.demo.host.UnityHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    private UnityHost host;

    /**
     * The merge test expects this page to supply "page"; its "k" is outranked by both the view tag
     * and the fragment.
     */
    public static class PageActivity extends Activity implements IPageAutoTracker {
        @Override
        public JSONObject getTrackProperties() {
            return new JSONObject(java.util.Map.of("page", "act", "k", "act"));
        }
    }

    /**
     * Named by class in a view tag. Its "f" is expected in merged properties, and its "k" wins
     * over the activity's when the view has no properties of its own.
     */
    public static class PageFragment extends Fragment implements IPageAutoTracker {
        @Override
        public JSONObject getTrackProperties() {
            return new JSONObject(java.util.Map.of("k", "frag", "f", 1));
        }
    }

    /** Shaped like a TabLayout.Tab. */
    public static class Tab {
        /**
         * trackTabLayoutSelected is expected to report this text and position, giving
         * "TabLayout:Shop:2".
         */
        public CharSequence getText() {
            return "Shop";
        }

        public int getPosition() {
            return 2;
        }
    }

    @Before
    public void setUp() throws Exception {
        host = UnityHost.initialized();
        // Drops the log of the init done in initialized(), so events() and the init counts see
        // only what this test causes.
        ShadowLog.clear();
    }

    private int id(String name) {
        return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
    }

    /**
     * Polls the LDSDK log every 20 ms for up to 10 seconds, rescanning all lines each pass, until
     * at least count events of this name are found. On timeout it returns the shorter list, so a
     * caller's get(0) fails instead of waiting. The list is filled before the final 200 ms pause.
     */
    private List<JSONObject> events(String name, int count) throws Exception {
        String prefix = "AppMetrica reportEvent: " + name + ", value: ";
        List<JSONObject> found = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            found.clear();
            for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("LDSDK")) {
                if (l.msg.startsWith(prefix)) found.add(new JSONObject(l.msg.substring(prefix.length())));
            }
            if (found.size() >= count) break;
            Thread.sleep(20);
        }
        Thread.sleep(200);
        return found;
    }

    @Test
    public void gameButtonClickIsReportedWithCommonFieldsAndTheLoggedInIds() throws Exception {
        LDAppMetricaTrack.getInstance().updateUser("1001", "alice");
        // The host's button has id entryGameBtn, text "Enter game" and a click listener that calls
        // trackViewOnClick, which gives the element fields checked below.
        host.run("click entryGameBtn");
        JSONObject e = events("app_click", 1).get(0);
        assertEquals("android.widget.Button", e.getString("element_type"));
        assertEquals("Enter game", e.getString("element_content"));
        assertEquals("entryGameBtn", e.getString("view_id"));
        assertEquals("10001", e.getString("game_id"));
        assertEquals("31008", e.getString("sdk_version"));
        assertEquals("en", e.getString("language"));
        assertEquals("PrilaLor Demo", e.getString("app_name"));
        assertEquals("1", e.getString("channel_id"));
        assertEquals("1001", e.getString("app_uid"));
        assertEquals("alice", e.getString("platform_uid"));
        // AppMetrica itself received it, and was activated once for both inits.
        assertTrue(ShadowLog.getLogsForTag("AppMetrica").stream().anyMatch(l -> l.msg.contains("Event received: app_click.")));
        // The log was cleared after the first init, so these counts cover only the two repeated
        // inits. Neither may log "AppMetrica init", and together they must log "AppMetrica init
        // return" exactly once.
        host.run("Init_LeiDian");
        LDAppMetricaTrack.getInstance().init("");
        assertEquals(0, ShadowLog.getLogsForTag("LDSDK").stream().filter(l -> l.msg.equals("AppMetrica init")).count());
        assertEquals(1, ShadowLog.getLogsForTag("LDSDK").stream().filter(l -> l.msg.equals("AppMetrica init return")).count());
    }

    @Test
    public void eachAutoTrackEntryReportsOneClickEvent() throws Exception {
        Activity a = host.game;
        RadioGroup group = new RadioGroup(a);
        // This is the group's second child, so its expected position is 1. RadioGroup gives an
        // id-less child a generated id when it is added, which is why getId is read only after
        // addView.
        RadioButton option = new RadioButton(a);
        option.setText("Hard");
        group.addView(new RadioButton(a));
        group.addView(option);
        ListView list = new ListView(a);
        View row = new android.widget.TextView(a);
        ((android.widget.TextView) row).setText("Row 3");
        AlertDialog dialog = new AlertDialog.Builder(a).setPositiveButton("OK", null).create();
        dialog.show();
        LinearLayout drawer = new LinearLayout(a);

        LDAutoTrackHelper.trackTabHost("Home");
        LDAutoTrackHelper.trackMenuItem(a, new org.robolectric.fakes.RoboMenuItem(a).setTitle("Settings"));
        LDAutoTrackHelper.trackRadioGroup(group, option.getId());
        LDAutoTrackHelper.trackDialog(dialog, AlertDialog.BUTTON_POSITIVE);
        LDAutoTrackHelper.trackAdapterView(list, row, 3);
        LDAutoTrackHelper.trackDrawerOpened(drawer);
        LDAutoTrackHelper.trackDrawerClosed(drawer);
        LDAutoTrackHelper.trackTabLayoutSelected(new Tab(), null);
        // A custom event under its own name, so eight app_click events are expected, one for each
        // of the eight entry calls above.
        LDAutoTrackHelper.track("level_up", "{\"level\":5}");
        List<JSONObject> clicks = events("app_click", 8);
        List<String> seen = new ArrayList<>();
        for (JSONObject e : clicks) {
            // Each event becomes type:content:position, with -1 where there is no position. The
            // list is sorted so the check does not depend on log order.
            seen.add(e.getString("element_type") + ":" + e.optString("element_content") + ":" + e.optInt("element_position", -1));
        }
        java.util.Collections.sort(seen);
        assertEquals(java.util.Arrays.asList("Dialog:OK:-1", "DrawerLayout:Close:-1", "DrawerLayout:Open:-1",
                "MenuItem:Settings:-1", "RadioGroup:Hard:1", "TabHost:Home:-1", "TabLayout:Shop:2",
                "android.widget.ListView:Row 3:3"), seen);
        assertEquals(5, events("level_up", 1).get(0).getInt("level"));
    }

    @Test
    public void compoundButtonsOnlyWhenAppliedToTitle() throws Exception {
        CheckBox box = new CheckBox(host.game);
        LDAutoTrackHelper.trackViewOnClick(box, false);
        LDAutoTrackHelper.trackViewOnClick(box, true);
        List<JSONObject> clicks = events("app_click", 1);
        assertEquals(1, clicks.size());
        assertEquals("android.widget.CheckBox", clicks.get(0).getString("view_type"));
    }

    @Test
    public void moduleIsCreatedAtInitAndReachesTheHelperByName() throws Exception {
        // The module is reached by class name and driven only through invokeMethod. Both a known
        // entry name and an unknown one return null; the known one forwards to the helper, which
        // logs the click checked last.
        IProtocol module = (IProtocol) LdMgUtil.getInstance().getClassInstance("com.ld.track.auto.impl.LDAutoTrackProtocol");
        assertNull(module.invokeMethod("trackViewOnClick", host.view("entryGameBtn")));
        assertNull(module.invokeMethod("noSuchEntry"));
        assertEquals("entryGameBtn", events("app_click", 1).get(0).getString("view_id"));
    }

    @Test
    public void viewPropertiesMergeInOrderAndKeepTheGivenOnes() throws Exception {
        Activity page = Robolectric.buildActivity(PageActivity.class).setup().get();
        View view = new View(page);
        // The entryGameBtn id makes view_id resolve to that entry name. The fragment is named by
        // class in a tag and is not attached to the page.
        view.setId(id("entryGameBtn"));
        view.setTag(id("ld_track_tag_view_fragment_name"), PageFragment.class.getName());
        view.setTag(id("ld_track_tag_view_properties"), new JSONObject().put("k", "view"));
        TrackTarget target = new TrackTarget(view);
        // A "k" supplied by the caller is expected to survive. With an empty object, "k" comes
        // from the view tag, "page" from the activity and "f" from the fragment.
        JSONObject given = ViewInfoUtils.getViewProperties(target, new JSONObject().put("k", "given"), true);
        assertEquals("given", given.getString("k"));
        JSONObject merged = ViewInfoUtils.getViewProperties(target, new JSONObject(), true);
        assertEquals("view", merged.getString("k"));
        assertEquals("act", merged.getString("page"));
        assertEquals(1, merged.getInt("f"));
        assertEquals("entryGameBtn", merged.getString("view_id"));
        // With the tag's properties gone, "k" falls back to the fragment's "frag" rather than the
        // activity's "act".
        view.setTag(id("ld_track_tag_view_properties"), null);
        assertEquals("frag", ViewInfoUtils.getViewProperties(target, new JSONObject(), true).getString("k"));
    }

    @Test
    public void fragmentsAreFoundByTheirTags() {
        View view = new View(host.game);
        assertNull(FragmentUtils.findFragment(view, host.game));
        // The first tag names a class that cannot be loaded, so finding PageFragment shows the
        // lookup goes on to the second tag.
        view.setTag(id("ld_track_tag_view_fragment_name"), "no.such.Fragment");
        view.setTag(id("ld_track_tag_view_fragment_name2"), PageFragment.class.getName());
        Object fragment = FragmentUtils.findFragment(view, host.game);
        assertTrue(fragment instanceof PageFragment);
        assertTrue(FragmentUtils.isFragment(fragment));
        assertFalse(FragmentUtils.isFragment(new Object()));
        assertFalse(FragmentUtils.isFragment(null));
    }

    @Test
    public void jsonMergesReplaceOrKeep() throws Exception {
        JSONObject dest = new JSONObject().put("a", 1).put("b", 2);
        // mergeJSONObject replaces a=1 with 9 and adds c. mergeDistinctProperty then adds only the
        // missing d and keeps a=9. The string checks rely on Android's JSONObject keeping
        // insertion order.
        JSONUtils.mergeJSONObject(new JSONObject().put("a", 9).put("c", 3), dest);
        assertEquals("{\"a\":9,\"b\":2,\"c\":3}", dest.toString());
        JSONUtils.mergeDistinctProperty(new JSONObject().put("a", 0).put("d", 4), dest);
        assertEquals("{\"a\":9,\"b\":2,\"c\":3,\"d\":4}", dest.toString());
    }

    @Test
    public void configSettersKeepTheirBounds() {
        // The test expects floors to apply: 1000 is raised to 3000, 50 to 100, and 8L<<20
        // (8388608) to 16L<<20 (16777216). A timeout of 5 and an interval of 5000 pass through
        // unchanged.
        LDTrackConfig config = new LDTrackConfig().setFlushInterval(1000).setFlushBulkSize(50).setMaxCacheSize(8L << 20)
                .setEventSessionTimeout(5);
        assertEquals(3000, config.mFlushInterval);
        assertEquals(100, config.getFlushBulkSize());
        assertEquals(16L << 20, config.mMaxCacheSize);
        assertEquals(5, config.getEventSessionTimeout());
        assertEquals(5000, new LDTrackConfig().setFlushInterval(5000).mFlushInterval);
    }

    @Test
    public void cachedIdsLoadWhatIsThereAndSurviveBadJson() throws Exception {
        LDAppMetricaTrack track = LDAppMetricaTrack.getInstance();
        track.updateUser("7", "eve");
        // A cached entry holding only app_uid replaces app_uid and keeps platform_uid "eve". The
        // malformed entry after it must neither throw nor undo that load.
        KeyValueStore.getInstance().putString("key_login_id", "{\"app_uid\":\"8\"}");
        track.loadUserIdFromCache();
        KeyValueStore.getInstance().putString("key_login_id", "{not json");
        track.loadUserIdFromCache();
        track.reportEvent("probe");
        JSONObject e = events("probe", 1).get(0);
        assertEquals("8", e.getString("app_uid"));
        assertEquals("eve", e.getString("platform_uid"));
    }
}
