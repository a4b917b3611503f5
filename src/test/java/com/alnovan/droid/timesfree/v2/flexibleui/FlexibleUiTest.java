/*
 * Tests how PatternViewsHandler spreads items over the header and repeat rows of a LayoutSpecs
 * (column count, row type per item, image flags, cell widths, view types) and how CssParserHelper
 * and FlexibleUiHandler turn a stylesheet into styles for views, layouts and sections. The
 * stylesheet cases first parse a string directly against made-up screen metrics, then write a
 * stylesheet to a temp file whose URI goes into the remote_css_url system property and switch it
 * on with a shared preference. That stylesheet is not in effect right after construction, so the
 * test polls until the new layout appears.
 */
package com.alnovan.droid.timesfree.v2.flexibleui;

import android.app.Application;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vervewireless.capi.ContentItem;
import com.vervewireless.capi.DisplayBlock;
import com.vervewireless.capi.MediaItem;
import com.alnovan.droid.timesfree.R;
import com.alnovan.droid.timesfree.TestSupport;
import com.alnovan.droid.timesfree.v2.flexibleui.cssviews.CssTextView;
import com.alnovan.droid.timesfree.v2.flexibleui.cssviews.CssViewHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

/** Pattern maths of PatternViewsHandler and the stylesheet of FlexibleUiHandler. */
@RunWith(RobolectricTestRunner.class)
public class FlexibleUiTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The third argument is what section[name=...] selectors are compared against, as the
     * stylesheet tests show.
     */
    private final DisplayBlock news = new DisplayBlock(2, 1, "Top Stories", "news", null, 0);
    private final DisplayBlock photo = new DisplayBlock(4, 1, "Photos", "photo", null, 0);

    @After
    public void clear() {
        // The remote stylesheet test sets this property; clearing it keeps it from reaching later
        // tests.
        System.clearProperty("remote_css_url");
    }

    /**
     * Sets the cell type and column count on a row and hands back the same object with its own
     * type, so header and repeat rows can be built inline.
     */
    private static <R extends LayoutRowSpecs> R row(R r, String cellType, int columns) {
        r.cellType = cellType;
        r.numberOfColumns = columns;
        return r;
    }

    /**
     * Makes n items that each carry one 400 by 300 image, except those whose index is listed in
     * withoutImage; items.size() is the index of the item being built.
     */
    private static List<ContentItem> items(int n, int... withoutImage) {
        List<ContentItem> items = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            ContentItem item = new ContentItem();
            if (Arrays.stream(withoutImage).noneMatch(x -> x == items.size())) {
                item.setMediaItems(List.of(new MediaItem("http://h/a.png", "http://h/t.png", 400, 300, "", "image/png")));
            }
            items.add(item);
        }
        return items;
    }

    @Test
    public void patternMaths() {
        LayoutSpecs specs = new LayoutSpecs(
                new ArrayList<>(List.of(row(new LayoutHeaderRowSpecs(), "title-over-photo", 1),
                        row(new LayoutHeaderRowSpecs(), "title-below-photo", 2))),
                new ArrayList<>(List.of(row(new LayoutRowSpecs(), "thumbnail-on-left-with-body", 4),
                        row(new LayoutRowSpecs(), "title-over-photo-underlined", 6))));
        PatternViewsHandler<ContentItem> h = new PatternViewsHandler<>();
        h.setAdapter(new PatternViewsHandlerAdapter() {
            public LayoutSpecs getLayoutSpecs(DisplayBlock block) {
                return specs;
            }

            public LayoutSpecs getDefaultLayoutSpecs() {
                return null;
            }
        });
        // With every item illustrated, rows fill in order: item 0 takes the one-column header,
        // items 1 and 2 the two-column header, items 3 to 6 the four-column repeat row. 12 is the
        // least common multiple of 1, 2, 4 and 6.
        h.initPatternHandling(items(25), news, false, 720, app);
        assertEquals(12, h.getColumnCount());
        String[] types = {"title-over-photo", "title-below-photo", "title-below-photo", "thumbnail-on-left-with-body"};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], h.getRowSpecs(i).cellType);
        }

        // Items 1 and 2 have no image, and the expected types fit skipping the two-column header:
        // items 1 to 4 take the four-column row, 5 to 10 the six-column row, and 11 starts the
        // four-column row again.
        h.initPatternHandling(items(25, 1, 2), news, false, 720, app);
        assertEquals("title-over-photo", h.getRowSpecs(0).cellType);
        assertEquals("thumbnail-on-left-with-body", h.getRowSpecs(1).cellType);
        assertFalse(h.getCellSpecs(1).hasImage);
        assertTrue(h.getCellSpecs(3).hasImage);
        assertEquals("title-over-photo-underlined", h.getRowSpecs(5).cellType);
        assertEquals("thumbnail-on-left-with-body", h.getRowSpecs(11).cellType);
        // One item and the flag set, yet cell 25 is expected to be 120 wide, a sixth of the 720
        // width passed in.
        h.initPatternHandling(items(1), news, true, 720, app);
        assertEquals(120, h.getCellSpecs(25).width);

        // The text-only view type expected for each of four cell types.
        assertEquals(8, LayoutRowSpecs.getTextOnlyComplementViewType("thumbnail-on-left-with-body"));
        assertEquals(20, LayoutRowSpecs.getTextOnlyComplementViewType("title-over-photo-underlined"));
        assertEquals(9, LayoutRowSpecs.getTextOnlyComplementViewType("text-only-tall-with-body"));
        assertEquals(7, LayoutRowSpecs.getTextOnlyComplementViewType("title-below-photo"));
        // The holder for view type 13 is expected to keep its title directly inside the cell's
        // root view.
        View cell = PatternViewHolderHelper.getViewHolder(new FrameLayout(app), 13).itemView;
        assertSame(cell, cell.findViewById(R.id.cellTitle).getParent());
    }

    /**
     * Only width, height and density are set; the expectations below hold only if media queries
     * compare sizes in dp, that is pixels over density.
     */
    private static DisplayMetrics screen(int width, int height, float density) {
        DisplayMetrics m = new DisplayMetrics();
        m.widthPixels = width;
        m.heightPixels = height;
        m.density = density;
        return m;
    }

    @Test
    public void stylesheetEntriesSelectorsAndMedia() {
        // Mixes a comment, a grouped selector, an attribute selector, the universal selector, a
        // quoted name with a leading space and two media blocks, one joined with and.
        var css = CssParserHelper.parse("/* c */ view.title, view.date { color: #111111; font-size: 12sp }\n"
                + "layout[type=photo] { ratio: 1:1 }\n* { background-color: #333333 }\nsection[name=' Top Stories'] { color: #444444 }\n"
                + "@media (min-width: 600dp) { view.title { color: #222222 } }\n"
                + "@media (max-width: 400dp) and (min-height: 500dp) { .title { text-decoration: underline } }");
        // In dp, wide is 1000 by 800, tall 360 by 640 and small 360 by 400. Only wide meets
        // min-width 600; only tall meets both max-width 400 and min-height 500, small being 100
        // short in height.
        DisplayMetrics wide = screen(1000, 800, 1), tall = screen(720, 1280, 2), small = screen(720, 800, 2);
        Map<String, String> style = CssParserHelper.getStyle(css, "view", "title", null, wide);
        // On the wide screen the media rule's colour replaces the plain view.title one, while font
        // size still comes from the plain rule and background from the universal one.
        assertEquals("#222222", style.get("color"));
        assertEquals("12sp", style.get("font-size"));
        assertEquals("#333333", style.get("background-color"));
        assertNull(style.get("text-decoration"));
        style = CssParserHelper.getStyle(css, "view", "title", null, tall);
        assertEquals("#111111", style.get("color"));
        // .title with no element still matches the view of class title.
        assertEquals("underline", style.get("text-decoration"));
        assertNull(CssParserHelper.getStyle(css, "view", "title", null, small).get("text-decoration"));
        assertEquals("#111111", CssParserHelper.getStyle(css, "view", "date", null, tall).get("color"));
        // No rule that sets a colour names view.body; the universal rule sets only a background.
        assertNull(CssParserHelper.getStyle(css, "view", "body", null, tall).get("color"));
        // layout[type=photo] matches the attributes built from the photo block, not those of news.
        assertEquals("1:1", CssParserHelper.getStyle(css, "layout", null, CssViewHelper.createCSSAttributes(photo), tall).get("ratio"));
        assertNull(CssParserHelper.getStyle(css, "layout", null, CssViewHelper.createCSSAttributes(news), tall).get("ratio"));
        // The quoted name with its leading space is expected to match the block titled Top
        // Stories.
        assertEquals("#444444", CssParserHelper.getStyle(css, "section", null, CssViewHelper.createCSSAttributes(news), tall).get("color"));
    }

    @Test
    public void stylesheetRulesAndLayoutModes() throws Exception {
        // Without the remote stylesheet, the photo block's first repeat row is photo-only.
        assertEquals("photo-only", new FlexibleUiHandler(app, true).getLayoutSpecs(photo).getRepeatPattern().get(0).cellType);

        File file = File.createTempFile("remote", ".css");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "section[name=Photos] { background-color: #00FF00 }\n"
                + "view.title { color: #FF0000; font-size: 20sp; text-decoration: underline }\n"
                + "view.date { text-decoration: none }\nview.image { image-scaling: scale-to-fill }\n"
                + "layout { header-pattern: text-only 2 always; repeat-pattern: photo-only 3 120, thumbnail-on-left 1 1:1; ratio: 4:3 }");
        // Points the handler at the file; the remote_css_activated preference in settings must
        // also be true, and commit writes it before the handler is built.
        System.setProperty("remote_css_url", file.toURI().toString());
        app.getSharedPreferences("settings", 0).edit().putBoolean("remote_css_activated", true).commit();
        FlexibleUiHandler css = new FlexibleUiHandler(app, true);
        // Polls until the news layout shows the photo-only first repeat row from the file.
        TestSupport.waitFor(() -> css.getLayoutSpecs(news).getRepeatPattern().get(0).cellType.equals("photo-only"));
        LayoutSpecs specs = css.getLayoutSpecs(news);
        // text-only 2 always gives two columns and alwaysDrawHeader; the layout's ratio 4:3 shows
        // up as ratioWidth 4 on the header row.
        LayoutHeaderRowSpecs header = specs.getHeaderPattern().get(0);
        assertEquals(2, header.numberOfColumns);
        assertTrue(header.alwaysDrawHeader);
        assertEquals(4, header.ratioWidth, 0);
        // photo-only 3 120 gives a cell height of 120, and thumbnail-on-left 1 1:1 a ratio height
        // of 1.
        assertEquals(120, specs.getRepeatPattern().get(0).cellHeight);
        assertEquals(1, specs.getRepeatPattern().get(1).ratioHeight, 0);

        TextView title = new TextView(app), date = new TextView(app);
        ImageView image = new ImageView(app);
        // The date starts underlined so that text-decoration: none can be seen clearing the flag.
        date.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        css.applyStyle(title, CSSElement.createWithClass("view", "title"));
        css.applyStyle(date, CSSElement.createWithClass("view", "date"));
        css.applyStyle(image, CSSElement.createWithClass("view", "image"));
        // #FF0000 becomes opaque red, and 20sp is converted with the app's display metrics.
        assertEquals(0xFFFF0000, title.getCurrentTextColor());
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, app.getResources().getDisplayMetrics()), title.getTextSize(), 0.01);
        assertTrue((title.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        assertEquals(0, date.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG);
        // scale-to-fill maps to FIT_XY.
        assertEquals(ImageView.ScaleType.FIT_XY, image.getScaleType());
        RecyclerView photos = new RecyclerView(app), top = new RecyclerView(app);
        css.applySection(photos, new CssTextView(app), photo);
        css.applySection(top, new CssTextView(app), news);
        // Only the Photos section has a rule, so the news section's list keeps no background.
        assertEquals(0xFF00FF00, ((ColorDrawable) photos.getBackground()).getColor());
        assertNull(top.getBackground());
    }
}
