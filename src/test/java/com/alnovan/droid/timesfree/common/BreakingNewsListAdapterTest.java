/*
 * Tests how BreakingNewsListAdapter turns breaking content into rows. In stacked mode it checks
 * which items are kept, their order and the label text and colors. In ticker mode it checks that a
 * single newest item is shown and how closing it works. It also checks the layout of a row without
 * a close button. Each test writes preferences.json into a temp folder served by ContentServer,
 * loads the menu hierarchy so those preferences are fetched, and binds a fresh adapter to a
 * RecyclerView that is measured at 1000 by 5000 px.
 */
package com.alnovan.droid.timesfree.common;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.alnovan.droid.timesfree.TestSupport;
import com.alnovan.droid.timesfree.managers.ContentApiManager.BreakingContent;
import com.alnovan.droid.timesfree.managers.SettingsManager;
import com.alnovan.droid.timesfree.v2.VerveApplication;
import com.vervewireless.capi.ContentItem;
import com.vervewireless.capi.DisplayBlock;
import com.vervewireless.capi.HierarchyListener;
import com.vervewireless.capi.VerveError;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;

import contentserver.ContentServer;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.*;

/** BreakingNewsListAdapter's rows in stacked and ticker mode. */
@RunWith(RobolectricTestRunner.class)
public class BreakingNewsListAdapterTest {

    /**
     * The temp folder the server serves; it holds the copied hierarchy.json and the
     * preferences.json that start writes for each test.
     */
    private static File folder;
    private final SettingsManager settings = SettingsManager.getInstance();
    /**
     * The one block used for every BreakingContent in these tests.
     */
    private final DisplayBlock block = new DisplayBlock(6, 1, "Breaking", "breaking", null, 0);
    private BreakingNewsListAdapter adapter;
    private RecyclerView bar;
    /**
     * Extra JSON members spliced into the preferences object; a non-empty value must begin with a
     * comma and must be set before start.
     */
    private String morePrefs = "";

    @BeforeClass
    public static void server() throws Exception {
        // Working on a temp copy lets the tests rewrite preferences.json without touching
        // stubs/content.
        folder = Files.createTempDirectory("content").toFile();
        Files.copy(new File("stubs/content/hierarchy.json").toPath(), new File(folder, "hierarchy.json").toPath());
        ContentServer server = new ContentServer(folder);
        server.start(0);
        System.setProperty("content_url", server.getUrl());
    }

    @AfterClass
    public static void clear() {
        // Clears content_url so it does not carry over to later test classes in the same JVM.
        System.clearProperty("content_url");
    }

    @Test
    public void stackedRows() throws Exception {
        // The test expects four rows: one BREAKING NEWS row, red with a white label, from the
        // uncategorised items a and d, and none for e, which was seen in the list. f is shown even
        // though seen in the ticker, where FFEB3B without # gives yellow with a black label. c's
        // 41-character category is cut to 39 characters plus "...", g's 40 characters fit whole,
        // and f, c and g keep their list order.
        start("stacked");
        ContentItem plain = item("a", "Plain", 1, null, null);
        ContentItem seenInTicker = item("f", "Ticker seen", 6, "Weather", "FFEB3B");
        ContentItem seenInList = item("e", "Seen in list", 5, "Local", "#000000");
        settings.markContentItemAsSeen(seenInTicker);
        settings.markContentItemAsSeenInList(seenInList);
        adapter.setItems(List.of(new BreakingContent(block, List.of(
                plain, item("d", "", 4, null, null), seenInList, seenInTicker,
                item("c", "Long", 3, "abcdefghij".repeat(4) + "k", "#1565C0"),
                item("g", "Forty", 2, "abcdefghij".repeat(4), "#1565C0")))));
        assertRow(0, "BREAKING NEWS", Color.RED, Color.WHITE);
        assertRow(1, "WEATHER", 0xFFFFEB3B, Color.BLACK);
        assertRow(2, "ABCDEFGHIJ".repeat(3) + "ABCDEFGHI...", 0xFF1565C0, Color.WHITE);
        assertRow(3, "ABCDEFGHIJ".repeat(4), 0xFF1565C0, Color.WHITE);
        assertEquals(4, adapter.getItemCount());
    }

    @Test
    public void tickerShowsOnlyTheNewestTitledItem() throws Exception {
        // o sits alone in the first content at hour 2, while the second holds u with a null title
        // at hour 4 and n at hour 3. The single expected row is n: u is newer but has no title,
        // and being seen in the list does not hide n in ticker mode.
        start("ticker");
        ContentItem newest = item("n", "Newest", 3, null, null);
        settings.markContentItemAsSeenInList(newest);
        List<BreakingContent> content = List.of(
                new BreakingContent(block, List.of(item("o", "Older", 2, null, null))),
                new BreakingContent(block, List.of(item("u", null, 4, null, null), newest)));
        adapter.setItems(content);
        assertEquals(1, adapter.getItemCount());
        assertEquals("Newest", holder(0).newsTitle.getText().toString());
        // The ticker label splits BREAKING NEWS over two lines.
        assertEquals("BREAKING\nNEWS", holder(0).blockName.getText().toString());
        // Close marks the item as seen, and feeding the same content again then gives no row at
        // all instead of falling back to Older.
        holder(0).closeImage.performClick();
        assertTrue(settings.isContentItemMarkedAsSeen(newest));
        adapter.setItems(content);
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void rowWithoutCloseKeepsArrowRightAndTitleOnOneLine() throws Exception {
        // Turns off the close button through preferences; it must be set before start writes the
        // file.
        morePrefs = ", \"breaking_news_allow_close\": false";
        start("stacked");
        ContentItem linked = item("l", "Linked story", 1, null, null);
        linked.setLink("http://x/l");
        adapter.setItems(List.of(new BreakingContent(block, List.of(linked))));
        // The arrow ends at the bar's 1000 px right edge, and the title fits on one line.
        assertEquals(1000, holder(0).arrowImage.getRight());
        assertEquals(1, holder(0).newsTitle.getLineCount());
    }

    /**
     * Preferences are written to the server before the hierarchy load, and the wait ends only once
     * getUserPreferences is non-null, so the adapter is built after they arrive; the listener
     * itself does nothing.
     */
    private void start(String type) throws Exception {
        Files.writeString(new File(folder, "preferences.json").toPath(),
                "{\"breaking_news_type\": \"" + type + "\", \"breaking_news_style\": \"horizontal\"" + morePrefs + "}");
        VerveApplication app = VerveApplication.getInstance();
        app.getCAPI().loadMenuHierarchy(new HierarchyListener() {
            public void onHierarchyRecieved(DisplayBlock root) {
            }

            public void onHierarchyFailed(VerveError e) {
            }
        });
        TestSupport.waitFor(() -> app.getCAPI().getUserPreferences() != null);
        adapter = new BreakingNewsListAdapter(app);
        bar = new RecyclerView(app);
        bar.setLayoutManager(new LinearLayoutManager(app));
        bar.setAdapter(adapter);
    }

    private void assertRow(int position, String label, int background, int labelColor) {
        BreakingNewsListAdapter.BreakingNewsViewHolder holder = holder(position);
        assertEquals(label, holder.blockName.getText().toString());
        // The background must be a ColorDrawable or the cast throws; colors compare as ARGB ints
        // such as 0xFF1565C0.
        assertEquals(background, ((ColorDrawable) holder.backgroundView.getBackground()).getColor());
        assertEquals(labelColor, holder.blockName.getCurrentTextColor());
    }

    private BreakingNewsListAdapter.BreakingNewsViewHolder holder(int position) {
        // Measures and lays out the bar at 1000 by 5000 px before each lookup so newly set items
        // get bound; a position that was not laid out gives null.
        bar.measure(makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(5000, EXACTLY));
        bar.layout(0, 0, 1000, 5000);
        return (BreakingNewsListAdapter.BreakingNewsViewHolder) bar.findViewHolderForAdapterPosition(position);
    }

    private static ContentItem item(String id, String title, int hour, String category, String color) {
        ContentItem item = new ContentItem();
        item.setExternalId(id);
        item.setTitle(title);
        // Hours are counted from the epoch in milliseconds, and the long literal keeps hour *
        // 3600000 from overflowing int for large hours; for example, hour 3 is 10800000 ms.
        item.setPubDate(new Date(hour * 3600000L));
        if (category != null) {
            // Map.of rejects null values, so a category must always come with a non-null color.
            item.setAdCelAnnotateObject(Map.of("category", category, "color", color));
        }
        return item;
    }
}
