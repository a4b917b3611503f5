/*
 * Drives NavigationActivity against a local ContentServer that serves a copy of stubs/content, and
 * checks the section grid: span sizes and view types, paging as the list reaches its end, opening
 * details, failed loads, pull to refresh, the empty view and reuse of the saved list after
 * recreation. Tests change feeds only in the served copy and put the sample file back in finally
 * blocks, so the next test sees the sample feeds again. Nearly every check polls with
 * TestSupport.waitFor because the list fills in asynchronously.
 */
package com.alnovan.droid.timesfree.v2.flexibleui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import com.vervewireless.capi.ContentResponse;
import com.alnovan.droid.timesfree.R;
import com.alnovan.droid.timesfree.TestSupport;
import com.alnovan.droid.timesfree.v2.DetailsActivity;
import com.alnovan.droid.timesfree.v2.NavigationActivity;
import com.alnovan.droid.timesfree.v2.VerveApplication;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The section list in NavigationActivity against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PatternNewsFragmentTest {

    /**
     * Temporary copy of stubs/content that the server reads; tests edit feeds here, never in
     * stubs.
     */
    private static Path served;

    @BeforeClass
    public static void server() throws Exception {
        Path content = Paths.get("stubs/content");
        served = Files.createTempDirectory("content");
        // Files.walk lists each directory before its entries, and copying a directory creates only
        // an empty one, so each folder exists before its files are copied in.
        for (Path p : (Iterable<Path>) Files.walk(content)::iterator) {
            Files.copy(p, served.resolve(content.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        ContentServer server = new ContentServer(served.toFile());
        server.start(0);
        // The fifty-item test also reads this property to query the server directly.
        System.setProperty("content_url", server.getUrl());
    }

    @After
    public void waitForLoads() throws Exception {
        TestSupport.waitForLoads();
    }

    private static RecyclerView list(NavigationActivity a) {
        return a.findViewById(R.id.recyclerView);
    }

    /**
     * -1 while the list view is not there yet, so the polls keep waiting instead of failing on
     * null.
     */
    private static int count(NavigationActivity a) {
        return list(a) == null ? -1 : list(a).getAdapter().getItemCount();
    }

    /**
     * Jumps to the last row, then runs 100 ms of main-looper time so the scroll and what it
     * triggers are processed.
     */
    private static void scrollToEnd(NavigationActivity a) {
        list(a).scrollToPosition(count(a) - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * 22 rows is the first page of the section shown at start.
     */
    private static ActivityController<NavigationActivity> start() throws Exception {
        ActivityController<NavigationActivity> c = Robolectric.buildActivity(NavigationActivity.class).setup();
        TestSupport.waitFor(() -> count(c.get()) == 22);
        return c;
    }

    /**
     * Picks a section by menu item id and waits until its list has the given number of rows.
     */
    private static void show(NavigationActivity a, int section, int items) throws Exception {
        a.onOptionsItemSelected(new RoboMenuItem(section));
        TestSupport.waitFor(() -> count(a) == items);
    }

    @Test
    public void pagesThroughTheGridAndOpensDetails() throws Exception {
        NavigationActivity a = start().get();
        RecyclerView rv = list(a);
        GridLayoutManager grid = (GridLayoutManager) rv.getLayoutManager();
        assertEquals(2, grid.getSpanCount());
        // In the two-span grid the first five rows are full width, full width, two halves, then
        // full width again.
        int[] spans = {2, 2, 1, 1, 2}, types = {0, 3, 7, 1, 3};
        for (int i = 0; i < spans.length; i++) {
            assertEquals(spans[i], grid.getSpanSizeLookup().getSpanSize(i));
            assertEquals(types[i], rv.getAdapter().getItemViewType(i));
        }
        // The last of the 22 rows spans both columns with type 17.
        assertEquals(2, grid.getSpanSizeLookup().getSpanSize(21));
        assertEquals(17, rv.getAdapter().getItemViewType(21));
        scrollToEnd(a);
        // Reaching the end loads more: 22 rows become 31, the last now of type 18.
        TestSupport.waitFor(() -> count(a) == 31);
        assertEquals(18, rv.getAdapter().getItemViewType(30));
        scrollToEnd(a);
        View cell = rv.findViewHolderForAdapterPosition(29).itemView;
        cell.performClick();
        assertEquals(DetailsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // A second click on the same cell starts no further activity.
        cell.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aFiftyItemSectionLoadsAllThreePages() throws Exception {
        // the search answers with all 50 items of the sample feeds
        Path top = served.resolve("feeds/top.json");
        // Overwrites the served top feed with the search answer; rows then grow 22, 43, 51, that
        // is 21, 42 and all 50 items with one row more each time.
        Files.copy(new URL(System.getProperty("content_url") + "search?q=").openStream(), top, StandardCopyOption.REPLACE_EXISTING);
        try {
            NavigationActivity a = start().get();
            scrollToEnd(a);
            TestSupport.waitFor(() -> count(a) == 43);
            scrollToEnd(a);
            TestSupport.waitFor(() -> count(a) == 51);
            assertEquals(18, list(a).getAdapter().getItemViewType(50));
        } finally {
            // Restores the sample top feed for the other tests.
            Files.copy(Paths.get("stubs/content/feeds/top.json"), top, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    public void videoPagesAreCountedBeforeItemsWithoutMediaAreDropped() throws Exception {
        Path videos = served.resolve("feeds/videos.json");
        // The video section now serves the top feed's items; it shows 15 rows, then 21 after
        // paging.
        Files.copy(served.resolve("feeds/top.json"), videos, StandardCopyOption.REPLACE_EXISTING);
        try {
            NavigationActivity a = start().get();
            show(a, 3, 15);
            scrollToEnd(a);
            TestSupport.waitFor(() -> count(a) == 21);
        } finally {
            Files.copy(Paths.get("stubs/content/feeds/videos.json"), videos, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    public void photoSectionTakesTheStylesheetsPhotoLayout() throws Exception {
        NavigationActivity a = start().get();
        show(a, 2, 5);
        // Row 1 of the photo section is expected with view type 6.
        assertEquals(6, list(a).getAdapter().getItemViewType(1));
    }

    @Test
    public void failedLoadsDropTheLoadMoreRowOrShowTheErrorDialog() throws Exception {
        NavigationActivity a = start().get();
        String[] feeds = {"feeds/top.json", "feeds/local.json"};
        for (String feed : feeds) {
            // With these feeds gone, paging fails quietly, the count dropping from 22 to 21 with
            // no dialog, while selecting section 1 afterwards brings up a dialog titled with
            // error_title.
            Files.delete(served.resolve(feed));
        }
        try {
            scrollToEnd(a);
            TestSupport.waitFor(() -> count(a) == 21);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            a.onOptionsItemSelected(new RoboMenuItem(1));
            TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(a.getString(R.string.error_title), shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        } finally {
            for (String feed : feeds) {
                // The feeds were deleted, so copying them back needs no replace option.
                Files.copy(Paths.get("stubs/content", feed), served.resolve(feed));
            }
        }
    }

    @Test
    public void pullToRefreshToastsAndEmptyListShowsItsView() throws Exception {
        NavigationActivity a = start().get();
        View swipe = a.findViewById(R.id.swipeToRefresh);
        long t = SystemClock.uptimeMillis();
        // A drag from y 10 to 1000 in 20-pixel steps, all stamped with the same time, pulls the
        // layout down far enough to start a refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y < 1000; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
        // SwipeRefreshLayout calls its refresh listener from this private animation listener when
        // the spinner animation ends; calling it here does what the end of that animation would.
        Field end = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        end.setAccessible(true);
        ((Animation.AnimationListener) end.get(swipe)).onAnimationEnd(null);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Formatting with an empty argument leaves the fixed start of the message, which the toast
        // has to begin with.
        String prefix = a.getString(R.string.ptr_up_to_date_as_of_, "");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(prefix));
        assertEquals(View.GONE, a.findViewById(R.id.listEmpty).getVisibility());
        // Section 4 has no items, which switches the empty view on.
        show(a, 4, 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.listEmpty).getVisibility());
    }

    /**
     * Saves the fragment's state, then returns the list response the CAPI holds for reuse on
     * orientation change.
     */
    private static ContentResponse saveState(ActivityController<NavigationActivity> c) {
        ((PatternNewsFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.contentFrame))
                .onVSaveInstanceState(new Bundle());
        return VerveApplication.getInstance().getCAPI().getCachedListContentOnOrientation();
    }

    @Test
    public void rotationUsesTheCachedListOnlyForTheSameYoungBlock() throws Exception {
        ActivityController<NavigationActivity> c = start();
        Date firstPage = saveState(c).getLastUpdate();
        scrollToEnd(c.get());
        TestSupport.waitFor(() -> count(c.get()) == 31);
        // Zeroing the date of the first saved response still lets the 31 rows come back after
        // recreation, but zeroing the one saved right before the next recreation leaves only the
        // first page of 22.
        firstPage.setTime(0);
        c.recreate();
        TestSupport.waitFor(() -> count(c.get()) == 31);
        saveState(c).getLastUpdate().setTime(0);
        c.recreate();
        TestSupport.waitFor(() -> count(c.get()) == 22);
        saveState(c);
        // After that save, switching to section 1 shows its own 8 rows.
        show(c.get(), 1, 8);
    }
}
