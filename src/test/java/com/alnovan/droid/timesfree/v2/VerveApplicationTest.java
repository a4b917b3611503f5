/*
 * Tests VerveApplication's lifecycle, push take-off and page-view handlers against a ContentServer
 * this class starts on a temporary directory holding a Home, News, Local hierarchy and the top
 * feed. Before each test the served preferences.json is rewritten from
 * stubs/content/preferences.json; load() rewrites it with overrides and reloads the hierarchy so
 * the handlers pick up the new values. Lifecycle tests move activities through their states to
 * check foreground tracking, the splash ad after an absence, remote CSS, location polling and
 * hierarchy refresh. Report tests call reportPageView, reportMediaView and reportVideoPlay and
 * read the static fields of FlurryAgent and Tracker. System properties set by a test are cleared
 * after it.
 */
package com.alnovan.droid.timesfree.v2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.alnovan.droid.timesfree.R;
import com.alnovan.droid.timesfree.TestSupport;
import com.alnovan.droid.timesfree.managers.ContentApiManager;
import com.alnovan.droid.timesfree.managers.PageviewHandler;
import com.alnovan.droid.timesfree.managers.SettingsManager;
import com.alnovan.droid.timesfree.v2.chartbeat.ChartbeatPageViewHandler;
import com.alnovan.droid.timesfree.v2.chartbeat.ChartbeatPageViewHandlerRaycom;
import com.alnovan.droid.timesfree.v2.flurry.FlurryPageViewHandler;
import com.chartbeat.androidsdk.Tracker;
import com.flurry.android.FlurryAgent;
import com.vervewireless.capi.ContentItem;
import com.vervewireless.capi.DisplayBlock;
import com.vervewireless.capi.HierarchyListener;
import com.vervewireless.capi.MediaItem;
import com.vervewireless.capi.Verve;
import com.vervewireless.capi.VerveError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import contentserver.ContentServer;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static com.alnovan.droid.timesfree.managers.SettingsManager.CategoryLayoutMode.CSS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Application lifecycle, push take-off and the analytics handlers, against a content server with a nested hierarchy. */
@RunWith(RobolectricTestRunner.class)
public class VerveApplicationTest {

    /**
     * The id 3, parent 2, name, type and URL match the Local node in the hierarchy written in
     * serve().
     */
    private static final DisplayBlock LOCAL = new DisplayBlock(3, 2, "Local", "news", "feeds/local.json", 0);
    /**
     * Push key property names; pushTakesOffWithConfiguredKeys sets each one to its own name, and
     * every test clears them afterwards.
     */
    private static final String[] UA_KEYS = {"ua_gcm_id", "ua_key", "ua_secret", "ua_key_dev", "ua_secret_dev"};
    private static final String[] CSS_KEYS = {"remote_css_activated", "css_auto_refresh_enabled", "remote_css_url"};
    private static Path dir;
    private static ContentServer server;
    private VerveApplication app;

    @BeforeClass
    public static void serve() throws Exception {
        dir = Files.createTempDirectory("content");
        Files.createDirectories(dir.resolve("feeds"));
        Files.copy(Paths.get("stubs/content/feeds/top.json"), dir.resolve("feeds/top.json"));
        // The JSON is written with single quotes and turned into double quotes before writing, so
        // the literal needs no escaped quotes.
        Files.write(dir.resolve("hierarchy.json"), ("{'id':1,'parentId':0,'name':'Home','type':'root','children':[{'id':2,"
                + "'parentId':1,'name':'News','type':'news','url':'feeds/top.json','children':[{'id':3,'parentId':2,"
                + "'name':'Local','type':'news','url':'feeds/local.json'}]}]}").replace('\'', '"').getBytes());
        server = new ContentServer(dir.toFile());
        server.start(0);
        // Points content_url at this server before any test builds app state.
        System.setProperty("content_url", server.getUrl());
    }

    @AfterClass
    public static void stop() {
        server.stop();
        System.clearProperty("content_url");
    }

    @Before
    public void setUp() throws Exception {
        app = VerveApplication.getInstance();
        // write() with no pairs restores the stub preferences, undoing overrides left by an
        // earlier test's load().
        write();
        FlurryAgent.events.clear();
        // Tracker keeps its views and started flag in static fields, so they are reset here to
        // make each test's counts its own.
        Tracker.views.clear();
        Tracker.started = false;
    }

    @After
    public void clearKeys() throws Exception {
        TestSupport.waitForLoads();
        for (String key : UA_KEYS) {
            System.clearProperty(key);
        }
        for (String key : CSS_KEYS) {
            System.clearProperty(key);
        }
    }

    @Test
    public void activitiesDriveAppStateAndSplashAd() throws Exception {
        ActivityController<NavigationActivity> nav = Robolectric.buildActivity(NavigationActivity.class).setup();
        assertTrue(app.isInForeground());
        TestSupport.waitFor(() -> capi().getMenuHierarchy() != null);
        // Returning 30 minutes less 2 s after the last splash starts nothing, while 30 minutes
        // plus 2 s starts SplashAdActivity, so the threshold lies between the two.
        assertNull(backAfter(nav, 30 * 60000L - 2000));
        Intent splash = backAfter(nav, 30 * 60000L + 2000);
        assertEquals(SplashAdActivity.class.getName(), splash.getComponent().getClassName());

        ActivityController<SplashAdActivity> ad = Robolectric.buildActivity(SplashAdActivity.class, splash).setup();
        // Stopping NavigationActivity while the splash activity is started must leave the app in
        // the foreground.
        nav.pause().stop();
        assertTrue(app.isInForeground());
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper is idled, the splash activity finishes itself, records a Splash Ad
        // Request event and sets the last-splash time within the past 5 seconds.
        assertTrue(ad.get().isFinishing());
        assertTrue(names().contains("Splash Ad Request"));
        assertTrue(new Date().getTime() - SettingsManager.getInstance().getSplashAdLast() < 5000);
        ad.destroy();
        nav.restart().resume();

        ActivityController<DetailsActivity> details = Robolectric.buildActivity(DetailsActivity.class,
                DetailsActivity.createIntent(LOCAL, Collections.singletonList(item()), 0, app)).setup();
        // The app counts as background only after both NavigationActivity and DetailsActivity are
        // stopped.
        nav.pause().stop();
        assertTrue(app.isInForeground());
        details.pause().stop();
        assertFalse(app.isInForeground());
    }

    @Test
    public void configuredRemoteCssColoursRowsAndRefreshesOnReturn() throws Exception {
        Files.write(dir.resolve("remote.css"), "view.title { color: #FF0000 }".getBytes());
        // The three CSS properties turn remote CSS on, enable auto refresh and give the stylesheet
        // URL; onCreate is re-run so it reads them.
        System.setProperty(CSS_KEYS[0], "true");
        System.setProperty(CSS_KEYS[1], "true");
        System.setProperty(CSS_KEYS[2], server.getUrl() + "remote.css");
        app.onCreate();
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("TimesFree").stream().anyMatch(l -> l.msg.contains("stylesheet loaded")));
        // The stop and restart cycle is the return that must log an auto refresh.
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().pause().stop().restart().resume().get();
        TestSupport.waitFor(() -> nav.findViewById(R.id.cellTitle) != null);
        // 0xFFFF0000 is the stylesheet's #FF0000 with full alpha.
        assertEquals(0xFFFF0000, ((TextView) nav.findViewById(R.id.cellTitle)).getCurrentTextColor());
        assertTrue(ShadowLog.getLogsForTag("TimesFree").stream().anyMatch(l -> l.msg.contains("auto refresh")));
    }

    @Test
    public void locationReadEveryFifteenMinutes() {
        Robolectric.buildActivity(NavigationActivity.class).setup();
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(46.05);
        // A new last known GPS location is set after setup; 15 minutes of idling must copy its
        // latitude into SettingsManager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, moved);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertEquals(46.05, SettingsManager.getInstance().getLastLocation().getLatitude(), 0);
    }

    @Test
    public void obsoleteHierarchyReloadedOnResume() throws Exception {
        // A hierarchy_refresh_time of 0 makes the loaded hierarchy obsolete at once, so resume
        // must load a new object; the wait compares by reference.
        write("hierarchy_refresh_time", 0);
        ActivityController<NavigationActivity> nav = Robolectric.buildActivity(NavigationActivity.class).setup();
        TestSupport.waitFor(() -> capi().getMenuHierarchy() != null);
        DisplayBlock loaded = capi().getMenuHierarchy();
        Thread.sleep(5);
        nav.pause().stop().restart().resume();
        TestSupport.waitFor(() -> capi().getMenuHierarchy() != loaded);
    }

    @Test
    public void pushTakesOffWithConfiguredKeys() {
        // Both push services start disabled, and only the Urban Airship service is enabled after
        // take-off with the keys.
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state("com.urbanairship.push.PushService"));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state("com.parse.PushService"));
        for (String key : UA_KEYS) {
            System.setProperty(key, key);
        }
        app.onCreate();
        int[] heard = {0};
        // Take-off is not done until posted work runs, so the first check is false and the check
        // after idling is true. The listeners fire once in total, as the count below shows.
        assertFalse(app.isUAirshipTakeOffSuccess(() -> heard[0]++));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isUAirshipTakeOffSuccess(() -> heard[0]++));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state("com.urbanairship.push.PushService"));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state("com.parse.PushService"));

        // With ua_secret removed, onCreate runs again; across both runs the UAirship tag must hold
        // only the production line, then the development line.
        System.clearProperty("ua_secret");
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard[0]);
        List<String> logs = new ArrayList<>();
        ShadowLog.getLogsForTag("UAirship").forEach(l -> logs.add(l.msg));
        assertEquals(Arrays.asList("Take-off with key ua_key (production)", "Take-off with key ua_key_dev (development)"), logs);
    }

    @Test
    public void handlersGetTheAppsReports() throws Exception {
        // Before any load() call a story report produces no Flurry event and no Tracker view.
        capi().reportPageView(LOCAL, item(), false, null, null);
        assertTrue(FlurryAgent.events.isEmpty() && Tracker.views.isEmpty());
        load();
        // With a null item and CSS mode the report is a section Screen View whose pageurl joins
        // the parent and section names: "News / Local".
        capi().reportPageView(LOCAL, null, false, null, CSS);
        FlurryAgent.Event event = FlurryAgent.events.get(FlurryAgent.events.size() - 1);
        assertEquals("Screen View", event.name);
        assertEquals("News / Local", event.params.get("pageurl"));
        // A story view reaches Tracker with its external id and the title followed by " | Times",
        // the section "Local", and the author taken from "By Ann Lee" without the "By ".
        capi().reportPageView(LOCAL, item(), false, null, null);
        assertView("a1", "Fire on Main Street | Times");
        assertEquals(Collections.singletonList("Local"), Tracker.sections);
        assertEquals("Ann Lee", Tracker.authors.get(0));
    }

    @Test
    public void flurryPageNames() throws Exception {
        load();
        MediaItem media = new MediaItem("m", null, 1, 1, "Harbor at dusk, seen from the pier", "image/png");
        capi().reportPageView(LOCAL, item(), false, null, null);
        capi().reportMediaView(LOCAL, item(), media, true, 3, false);
        capi().reportMediaView(LOCAL, item(), new MediaItem("m", null, 1, 1, null, "image/png"), true, 2, false);
        capi().reportMediaView(LOCAL, item(), media, false, -1, false);
        capi().reportVideoPlay("v.mp4", null, item(), media, true, 0, PageviewHandler.VideoAction.VIDEO_START);
        List<String> pages = new ArrayList<>();
        FlurryAgent.events.forEach(e -> {
            if (e.params.get("pageurl") != null) pages.add(e.params.get("pageurl"));
        });
        String story = "News / Local / Fire on Main Street / Media / ";
        // Worked names: the caption is cut to 20 characters, "Harbor at dusk, seen". A null
        // caption leaves only the index, "2". With false and -1 the name uses the body without its
        // tag, cut to 20 characters: "Smoke over the old h". The video play uses its URL. Launch
        // is recorded once.
        assertEquals(Arrays.asList("News / Local / Fire on Main Street", story + "3 - Harbor at dusk, seen", story + "2",
                "News / Local / Smoke over the old h", "v.mp4"), pages);
        assertEquals(1, Collections.frequency(names(), "Launch"));
    }

    @Test
    public void chartbeatTitlesAndRaycomBranches() throws Exception {
        load("chartbeat_title_prefix", "P: ", "chartbeat_title_max_length", 15);
        capi().reportPageView(LOCAL, item(), false, null, null);
        assertView("a1", "P: Fire | Times");
        load("chartbeat_title_prefix", "P: ", "chartbeat_title_max_length", 11);
        capi().reportPageView(LOCAL, item(), false, null, null);
        assertView("a1", "P: Fire on Main Street | Times");

        // The Raycom handler gets its own Verve client. In CSS mode it reports the section as view
        // "Local" with the block type "news" as section; without CSS it uses the item link as view
        // id and reports fixed author strings.
        ChartbeatPageViewHandlerRaycom raycom = new ChartbeatPageViewHandlerRaycom();
        raycom.init(app, verve());
        load("chartbeat_title_suffix", "", "chartbeat_title_max_length", 5);
        raycom.reportPageview(LOCAL, item(), false, null, CSS);
        assertView("Local", "LocalTimes");
        assertEquals(Collections.singletonList("news"), Tracker.sections);
        raycom.reportPageview(LOCAL, item(), false, null, null);
        assertView("http://x/a1", "Fire on Main StreetTimes");
        assertEquals(Arrays.asList("newsroom-articles", "all-articles"), Tracker.authors);
    }

    @Test
    public void ensureConfigurationGates() throws Exception {
        FlurryPageViewHandler flurry = new FlurryPageViewHandler();
        ChartbeatPageViewHandler chartbeat = new ChartbeatPageViewHandler();
        Verve verve = verve();
        flurry.init(app, verve);
        chartbeat.init(app, verve);
        // With flurry_active false and an empty chartbeat account id, neither handler records or
        // starts anything. After load(), two reports give Launch and two Screen Views. reset()
        // stops the tracker, and the next report starts again with Launch, for three views in all.
        load("flurry_active", false, "chartbeat_account_id", "");
        report(flurry, chartbeat);
        assertTrue(FlurryAgent.events.isEmpty() && Tracker.views.isEmpty() && !Tracker.started);
        load();
        report(flurry, chartbeat);
        report(flurry, chartbeat);
        flurry.reset();
        chartbeat.reset();
        assertFalse(Tracker.started);
        report(flurry, chartbeat);
        assertEquals(Arrays.asList("Launch", "Screen View", "Screen View", "Launch", "Screen View"), names());
        assertTrue(Tracker.started);
        assertEquals(3, Tracker.views.size());
    }

    /**
     * Sets the last splash time sinceLastSplash ms in the past, sends the activity to the
     * background and back, and returns whatever activity it started on return.
     */
    private Intent backAfter(ActivityController<NavigationActivity> nav, long sinceLastSplash) {
        SettingsManager.getInstance().setSplashAdLast(new Date().getTime() - sinceLastSplash);
        nav.pause().stop();
        assertFalse(app.isInForeground());
        nav.restart().resume();
        assertTrue(app.isInForeground());
        return shadowOf(nav.get()).getNextStartedActivity();
    }

    private void report(PageviewHandler... handlers) {
        for (PageviewHandler handler : handlers) {
            handler.reportPageview(LOCAL, item(), false, null, null);
        }
    }

    private int state(String component) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, component));
    }

    private static List<String> names() {
        List<String> names = new ArrayList<>();
        FlurryAgent.events.forEach(e -> names.add(e.name));
        return names;
    }

    private static void assertView(String viewId, String title) {
        Tracker.View view = Tracker.views.get(Tracker.views.size() - 1);
        // View id and title are compared in one string, so a failure shows both.
        assertEquals(viewId + " " + title, view.viewId + " " + view.title);
    }

    private ContentApiManager capi() {
        return app.getCAPI();
    }

    private static ContentItem item() {
        ContentItem item = new ContentItem();
        item.setExternalId("a1");
        item.setTitle("Fire on Main Street");
        item.setBody("<p>Smoke over the old harbor tonight</p>");
        item.setLink("http://x/a1");
        item.setCreator("By Ann Lee");
        return item;
    }

    /**
     * Builds a separate Verve client on this server for handlers created outside the app, and
     * waits until its user preferences arrive through the hierarchy call.
     */
    private Verve verve() throws Exception {
        Verve verve = new Verve(app, server.getUrl());
        verve.getHierarchy(new HierarchyListener() {
            public void onHierarchyRecieved(DisplayBlock root) { }
            public void onHierarchyFailed(VerveError e) { }
        });
        TestSupport.waitFor(() -> verve.getUserPreferences() != null);
        return verve;
    }

    /**
     * Arguments are key and value pairs laid over the stub preferences and written to the served
     * file; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static void write(Object... keyValues) throws Exception {
        JSONObject prefs = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/content/preferences.json"))));
        for (int i = 0; i < keyValues.length; i += 2) {
            prefs.put((String) keyValues[i], keyValues[i + 1]);
        }
        Files.write(dir.resolve("preferences.json"), prefs.toString().getBytes());
    }

    /**
     * The failure callback is empty, so a failed reload shows up only as the wait below never
     * being met.
     */
    private void load(Object... keyValues) throws Exception {
        write(keyValues);
        boolean[] loaded = {false};
        capi().loadMenuHierarchy(new HierarchyListener() {
            @Override
            public void onHierarchyRecieved(DisplayBlock root) {
                loaded[0] = true;
            }

            @Override
            public void onHierarchyFailed(VerveError e) {
            }
        });
        TestSupport.waitFor(() -> loaded[0]);
    }
}
