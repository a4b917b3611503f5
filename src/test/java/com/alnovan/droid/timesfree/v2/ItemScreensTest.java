/*
 * Drives the item screens against the content server. Before each test the menu hierarchy is
 * loaded into root; each test then fetches a section's items through ContentApiManager and builds
 * DetailsActivity, MixedMediaActivity or BrowserActivity from that block and list. The details
 * test pages through three stories, checks the generated HTML, places the middle ad from a
 * JavaScript size callback and saves a story. The media test steps through photos, saves one and
 * starts a video, and the browser test checks the loaded link. Results are read from FlurryAgent's
 * event list, the TimesFree log tag and Robolectric shadows, and the main looper is idled wherever
 * posted work must run before an assertion.
 */
package com.alnovan.droid.timesfree.v2;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.alnovan.droid.timesfree.R;
import com.alnovan.droid.timesfree.TestSupport;
import com.alnovan.droid.timesfree.common.DetailsWebView;
import com.alnovan.droid.timesfree.managers.ContentApiManager;
import com.alnovan.droid.timesfree.managers.SettingsManager;
import com.alnovan.droid.timesfree.v2.detailshandling.JSWebInterface;
import com.flurry.android.FlurryAgent;
import com.vervewireless.advert.AdView;
import com.vervewireless.capi.ContentItem;
import com.vervewireless.capi.ContentListener;
import com.vervewireless.capi.ContentRequest;
import com.vervewireless.capi.ContentResponse;
import com.vervewireless.capi.DisplayBlock;
import com.vervewireless.capi.HierarchyListener;
import com.vervewireless.capi.MediaItem;
import com.vervewireless.capi.MediaListener;
import com.vervewireless.capi.VerveError;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Opening an item: the details page with its middle ad, the media viewer and the link browser. */
@RunWith(RobolectricTestRunner.class)
public class ItemScreensTest {

    /**
     * Both come from the application singleton, so every test in the class works with the same
     * ContentApiManager.
     */
    private final VerveApplication app = VerveApplication.getInstance();
    private final ContentApiManager capi = app.getCAPI();
    /**
     * Set by the hierarchy callback in hierarchy(); the helpers read sections from it only after
     * the wait there has passed.
     */
    private DisplayBlock root;

    @BeforeClass
    public static void server() {
        TestSupport.startContentServer();
    }

    @AfterClass
    public static void clear() {
        System.clearProperty("content_url");
    }

    @Before
    public void hierarchy() throws Exception {
        FlurryAgent.events.clear();
        capi.loadMenuHierarchy(new HierarchyListener() {
            public void onHierarchyRecieved(DisplayBlock r) { root = r; }
            public void onHierarchyFailed(VerveError e) { }
        });
        // The failure callback does nothing, so a failed hierarchy load shows up only as this wait
        // never being met.
        TestSupport.waitFor(() -> root != null);
    }

    @After
    public void waitForLoads() throws Exception {
        TestSupport.waitForLoads();
    }

    /**
     * Looks up a top-level section by its exact name. findFirst().get() throws
     * NoSuchElementException when no child has that name.
     */
    private DisplayBlock block(String name) {
        return root.getDisplayBlocks().stream().filter(b -> b.getName().equals(name)).findFirst().get();
    }

    private List<ContentItem> items(DisplayBlock b) throws Exception {
        // A one-element array lets the anonymous listener hand the response back to this method,
        // which waits until it has been set.
        ContentResponse[] r = new ContentResponse[1];
        capi.getContent(new ContentRequest(b, 20, 0), new ContentListener() {
            public void onContentRecieved(ContentResponse c) { r[0] = c; }
            public void onContentFailed(VerveError e) { }
        });
        TestSupport.waitFor(() -> r[0] != null);
        return r[0].getItems();
    }

    /**
     * Matches any recorded event with that parameter value, whatever the event's name.
     */
    private boolean reported(String key, String value) {
        return FlurryAgent.events.stream().anyMatch(e -> value.equals(e.params.get(key)));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts the "Refreshing middle ad" lines logged under TimesFree; the details test uses this
     * to count refreshes across page changes.
     */
    private static long refreshes() {
        return ShadowLog.getLogsForTag("TimesFree").stream().filter(l -> l.msg.equals("Refreshing middle ad")).count();
    }

    private static String caption(Activity a) {
        return ((TextView) a.findViewById(R.id.mediaCaption)).getText().toString();
    }

    @Test
    public void detailsMoveNextWithPhotoMiddleAdAndSave() throws Exception {
        DisplayBlock local = block("Local");
        List<ContentItem> l = items(local);
        // The list is reordered so the pager does not open on the feed's first item. The loop
        // below expects each of the three external ids to be reported exactly once.
        Activity a = Robolectric.buildActivity(DetailsActivity.class,
                DetailsActivity.createIntent(local, List.of(l.get(1), l.get(2), l.get(0)), 0, app)).setup().get();
        // Runs main-looper work posted during setup before the page views are searched.
        idle();
        ViewGroup pages = a.findViewById(R.id.detailsPages);
        // Child 0 of the first page's frame is the story photo. Clicking it must start an activity
        // whose intent carries isStoryMedia set to true.
        ImageView photo = (ImageView) frame(pages, 0).getChildAt(0);
        photo.performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("isStoryMedia", false));
        a.findViewById(R.id.detailsNext).performClick();
        a.findViewById(R.id.detailsNext).performClick();
        idle();
        // After two Next clicks each story has exactly one event with its external_id, so each
        // page is reported once on arrival and never twice.
        for (String id : new String[] {"local-2", "local-3", "local-1"}) {
            assertEquals(1, FlurryAgent.events.stream().filter(e -> id.equals(e.params.get("external_id"))).count());
        }
        // Only two page views stay attached after moving twice. The first of them now holds a
        // WebView whose loaded HTML has the Pothole heading.
        assertEquals(2, pages.getChildCount());
        assertTrue(shadowOf((WebView) frame(pages, 0).getChildAt(0)).getLastLoadDataWithBaseURL().data.contains("<h2>Pothole"));

        ViewGroup frame = frame(pages, 1);
        ImageView photo3 = (ImageView) frame.getChildAt(0);
        DetailsWebView web = (DetailsWebView) frame.getChildAt(1);
        // The photo loads asynchronously, so the test waits for a drawable before reading the
        // photo's tag and bottom edge.
        TestSupport.waitFor(() -> photo3.getDrawable() != null);
        assertTrue(((String) photo3.getTag()).contains("images/green.png"));
        // The web view's top margin equals the photo's bottom edge, so the story text starts right
        // below the photo.
        assertEquals(photo3.getBottom(), ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).topMargin);
        String html = shadowOf((WebView) web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h2>Neighbors weigh plans for old quarry site</h2><p><b>Tom Becker</b>"));
        // The inline-ad placeholder div comes straight after the closing tag of the body's first
        // paragraph.
        assertTrue(html.contains("first.&quot;</p><div id=\"inline-ad\""));
        assertTrue(html.contains("function getInlineFragmentOffset()") && html.contains("canShowAd()"));

        AdView ad = (AdView) web.getMiddleMraidAd();
        assertSame(frame.getChildAt(2), ad);
        // The web view is enlarged and laid out before the JavaScript callback, so the ad's
        // position is worked out on a laid-out view.
        web.getLayoutParams().height = 3000;
        web.requestLayout();
        idle();
        ((JSWebInterface) shadowOf((WebView) web).getJavascriptInterface("JSWebInterface"))
                .onImageSizeKnown("{\"top\":100,\"bottom\":350,\"left\":0,\"right\":320}");
        idle();
        assertEquals(View.VISIBLE, ad.getVisibility());
        // The ad's translationY is the photo height plus the reported top. For example, a 200 px
        // photo puts the ad 300 px down.
        assertEquals(photo3.getHeight() + 100f, ad.getTranslationY(), 0);
        // One refresh so far. Going back one page and forward again must log a second refresh when
        // the ad's page is shown again.
        assertEquals(1, refreshes());
        a.findViewById(R.id.detailsPrevious).performClick();
        a.findViewById(R.id.detailsNext).performClick();
        idle();
        assertEquals(2, refreshes());

        // Menu.FIRST saves the current story. It must advance the saved-news change time, record a
        // ui_action event and put local-1 first in Saved Stories.
        shadowOf(a).clickMenuItem(Menu.FIRST);
        assertTrue(SettingsManager.getInstance().getSavedNewsLastChange() > 0 && reported("event_category", "ui_action"));
        assertEquals("local-1", items(block("Saved Stories")).get(0).getExternalId());
    }

    /**
     * Each page's first child is the frame whose children 0, 1 and 2 are the photo, the web view
     * and the middle ad, as used above.
     */
    private static ViewGroup frame(ViewGroup pages, int i) {
        return (ViewGroup) ((ViewGroup) pages.getChildAt(i)).getChildAt(0);
    }

    @Test
    public void mediaViewerShowsReportsAndSaves() throws Exception {
        DisplayBlock photos = block("Photos");
        Activity a = Robolectric.buildActivity(MixedMediaActivity.class,
                MixedMediaActivity.createIntent(photos, items(photos), 0, app)).setup().get();
        ImageView image = a.findViewById(R.id.mediaImage);
        TestSupport.waitFor(() -> image.getDrawable() != null);
        assertEquals("Stalls on the square", caption(a));
        // On the first photo Previous is disabled, so the viewer cannot step below index 0.
        assertFalse(a.findViewById(R.id.mediaPrevious).isEnabled());
        a.findViewById(R.id.mediaNext).performClick();
        assertEquals("Hot cider stand", caption(a));
        assertTrue(reported("pageurl", "Photos / 1 - 3 photos."));
        // Menu.FIRST saves the photo shown at that point; the first entry of the saved media list
        // read below must end with images/blue.png.
        shadowOf(a).clickMenuItem(Menu.FIRST);
        a.findViewById(R.id.mediaPrevious).performClick();
        assertEquals("Stalls on the square", caption(a));
        List<MediaItem> saved = new ArrayList<>();
        // The test expects this query with true to return the media it has just saved, and polls
        // until the list is non-empty.
        capi.getMedia(new MediaListener() {
            public void onMediaRecieved(List<MediaItem> m) { saved.addAll(m); }
            public void onMediaFailed(VerveError e) { }
            public void onFullImagePathRecieved(String p) { }
            public void onFullImagePathFailed(Exception e) { }
        }, true);
        TestSupport.waitFor(() -> !saved.isEmpty());
        assertTrue(saved.get(0).getUrl().endsWith("images/blue.png"));

        DisplayBlock videos = block("Videos");
        a = Robolectric.buildActivity(MixedMediaActivity.class,
                MixedMediaActivity.createIntent(videos, items(videos), 0, app)).setup().get();
        VideoView video = a.findViewById(R.id.mediaVideo);
        assertTrue(shadowOf(video).getVideoURIString().endsWith("videos/clip.mp4"));
        // The shadow does not prepare media on its own, so the prepared callback is fired by hand.
        // The activity must then start playback and record a video event.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertTrue(reported("event_category", "video"));
    }

    @Test
    public void browserShowsTheLinkWithItsTitle() throws Exception {
        ContentItem item = items(block("Top Stories")).get(0);
        Activity a = Robolectric.buildActivity(BrowserActivity.class,
                BrowserActivity.createIntent(item.getTitle(), item.getLink(), app)).setup().get();
        assertEquals(item.getTitle(), a.getTitle().toString());
        // The content view's first child is the WebView, and the URL it last loaded must be the
        // item's link.
        assertEquals("https://www.example.com/news/top-1",
                shadowOf((WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
    }
}
