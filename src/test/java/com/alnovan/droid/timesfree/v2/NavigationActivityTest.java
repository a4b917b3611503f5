/*
 * Exercises NavigationActivity against the shared content server. setUp builds a fresh activity
 * and waits until the TRAFFIC label is on screen and the recycler list has rows, so every test
 * starts with both the breaking news bar and the first section filled. The tests tap bar rows,
 * search through the dialog opened by the menu entry one past the last section, and open the saved
 * sections after saving through ContentApiManager. The last test rebuilds the activity from saved
 * state after re-running VerveApplication.onCreate. The helpers read texts from the view tree and
 * wait for recycler rows to be bound before returning them.
 */
package com.alnovan.droid.timesfree.v2;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.alnovan.droid.timesfree.R;
import com.alnovan.droid.timesfree.TestSupport;
import com.alnovan.droid.timesfree.managers.ContentApiManager;
import com.alnovan.droid.timesfree.managers.SettingsManager;
import com.flurry.android.FlurryAgent;
import com.vervewireless.capi.ContentItem;
import com.vervewireless.capi.DisplayBlock;
import com.vervewireless.capi.MediaItem;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** NavigationActivity's breaking news bar, search and saved sections against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {

    private ActivityController<NavigationActivity> controller;
    private NavigationActivity activity;

    @BeforeClass
    public static void server() {
        TestSupport.startContentServer();
    }

    @AfterClass
    public static void clear() {
        System.clearProperty("content_url");
    }

    @Before
    public void start() throws Exception {
        FlurryAgent.events.clear();
        controller = Robolectric.buildActivity(NavigationActivity.class).setup();
        activity = controller.get();
        // The bar and the section list fill separately, so setUp waits for both before any test
        // runs.
        TestSupport.waitFor(() -> texts(activity.getWindow().getDecorView()).contains("TRAFFIC")
                && !titles().isEmpty());
    }

    @After
    public void waitForLoads() throws Exception {
        TestSupport.waitForLoads();
    }

    @Test
    public void breakingNewsBar() throws Exception {
        RecyclerView bar = activity.findViewById(R.id.breakingNewsBar);
        // texts() flattens each bar row into its label followed by its headline, giving three
        // pairs in this order.
        assertEquals(List.of("TRAFFIC", "Route 9 closed both ways after crash near exit 12", "WEATHER",
                "Winter storm warning issued for the county", "BREAKING NEWS", "Council passes budget 6-3"), texts(bar));
        assertEquals("Breaking", activity.getVisibleBreakingNewsBarDisplayBlock().getName());
        // Row 0 opens DetailsActivity with only breaking-1 and breaking-3, while row 1, the entry
        // with a web address, starts an activity carrying that URL instead.
        row(bar, 0).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(List.of("breaking-1", "breaking-3"), ((List<ContentItem>) details.getSerializableExtra("contentItems"))
                .stream().map(ContentItem::getExternalId).toList());
        // Each tap records one "Breaking News Ticker Tap" event, so the count goes from 1 to 2.
        assertEquals(1, taps());
        row(bar, 1).performClick();
        assertEquals("https://www.example.com/breaking/2", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        assertEquals(2, taps());
        // Row 0 is looked up again on each pass, so three closes dismiss the entries one after
        // another. After that breaking-1 counts as seen, the bar is hidden and no block is
        // visible.
        for (int i = 0; i < 3; i++) {
            row(bar, 0).findViewById(R.id.buttonClose).performClick();
        }
        assertTrue(SettingsManager.getInstance().isContentItemMarkedAsSeenInList(story("breaking-1", null)));
        assertEquals(View.GONE, bar.getVisibility());
        assertNull(activity.getVisibleBreakingNewsBarDisplayBlock());
    }

    @Test
    public void search() throws Exception {
        // "Search online for more" follows the matches, and when nothing matches, as with zzqx, it
        // is the only row.
        search("council");
        assertEquals(List.of("City council approves new budget after late-night session", "Council passes budget 6-3",
                "Search online for more"), titles());
        assertTrue(FlurryAgent.events.stream().anyMatch(e -> "council".equals(e.params.get("pageurl"))));
        // Tapping the online row must bring in a result that the local search did not have. With
        // no results, the tap must end with the empty view shown.
        row(list(), 2).performClick();
        TestSupport.waitFor(() -> texts(list()).contains("Council budget vote highlights"));
        search("zzqx");
        assertEquals(List.of("Search online for more"), titles());
        row(list(), 0).performClick();
        TestSupport.waitFor(() -> activity.findViewById(R.id.listEmpty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void savedSections() throws Exception {
        ContentApiManager capi = VerveApplication.getInstance().getCAPI();
        List<DisplayBlock> menu = activity.getMenuList();
        // A story is saved into section 0 and a photo into section 2; menu items 4 and 6 are then
        // expected to show these two saved lists.
        capi.saveStory(menu.get(0), story("s1", "First saved story"));
        capi.savePhoto(menu.get(2), story("p", "Photo story"),
                new MediaItem(System.getProperty("content_url") + "images/red.png", null, 8, 8, "Red square", "image/png"), 0);
        shadowOf(activity).clickMenuItem(4);
        TestSupport.waitFor(() -> titles().contains("First saved story"));
        // The 5 ms pause separates the first saved list's load from the second save. The second
        // story must then appear after stop and restart without the section being chosen again.
        Thread.sleep(5);
        controller.pause().stop();
        capi.saveStory(menu.get(0), story("s2", "Second saved story"));
        controller.restart().resume();
        TestSupport.waitFor(() -> titles().contains("Second saved story"));
        shadowOf(activity).clickMenuItem(6);
        TestSupport.waitFor(() -> texts(list()).contains("Red square"));
        shadowOf(activity).clickMenuItem(6);
        // Pending fragment transactions are flushed after choosing the same section again and
        // after switching to section 0, so both switches run within the test.
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(activity).clickMenuItem(0);
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void restoresInANewProcess() throws Exception {
        // The state is saved, onCreate is re-run as if the process were new, and a new activity is
        // built from the bundle; it must still fill its list.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        VerveApplication.getInstance().onCreate();
        activity = Robolectric.buildActivity(NavigationActivity.class).setup(state).get();
        TestSupport.waitFor(() -> !titles().isEmpty());
    }

    private void search(String query) throws Exception {
        RecyclerView old = list();
        // The search entry is the menu item whose id equals the number of sections, one past the
        // last section.
        shadowOf(activity).clickMenuItem(activity.getMenuList().size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(query);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Results replace the recycler view, so the wait compares against the instance captured
        // before the search.
        TestSupport.waitFor(() -> list() != old && titles().contains("Search online for more"));
    }

    private static ContentItem story(String id, String title) {
        ContentItem item = new ContentItem();
        item.setExternalId(id);
        item.setTitle(title);
        return item;
    }

    private long taps() {
        return FlurryAgent.events.stream().filter(e -> e.name.equals("Breaking News Ticker Tap")).count();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recyclerView);
    }

    /**
     * Takes the first text of each bound row. While no list exists the condition stops the loop
     * and the result is empty.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; list() != null && i < list().getChildCount(); i++) {
            titles.add(texts(list().getChildAt(i)).get(0));
        }
        return titles;
    }

    private static View row(RecyclerView view, int position) throws Exception {
        // Waits until the adapter position has a bound view holder, then returns that row's view.
        TestSupport.waitFor(() -> view.findViewHolderForAdapterPosition(position) != null);
        return view.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        TestSupport.collectTexts(view, texts);
        return texts;
    }
}
