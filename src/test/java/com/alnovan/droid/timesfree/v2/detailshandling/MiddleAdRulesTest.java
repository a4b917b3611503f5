/*
 * Checks two parts of the middle ad: MiddleAdInjectionPosHandler picking a character offset in an
 * HTML body, and MiddleAdDetailsHandler reporting visibility values, ad position and refreshes as
 * a real DetailsScrollView lays out and scrolls. The second test builds the view tree by hand and
 * drains the main looper after each step, because the expected callbacks show up only after posted
 * work has run.
 */
package com.alnovan.droid.timesfree.v2.detailshandling;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.alnovan.droid.timesfree.common.DetailsScrollView;
import com.alnovan.droid.timesfree.common.DetailsWebView;
import com.vervewireless.advert.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Where the middle ad goes into a body, and when the middle ad shows and refreshes. */
@RunWith(RobolectricTestRunner.class)
public class MiddleAdRulesTest {

    /**
     * Asks for the position at 50 percent, the share every case below uses except the single 80
     * percent one.
     */
    private static int pos(String body) {
        return new MiddleAdInjectionPosHandler(body).getInjectionPositionForPercentage(50);
    }

    private static String x(int n) {
        return "x".repeat(n);
    }

    @Test
    public void injectionPositionChoicesAndFallbacks() {
        // 249 characters give -1 and 250 give 125, half the length; 80 percent of 300 gives 240.
        assertEquals(-1, pos(x(249)));
        assertEquals(125, pos(x(250)));
        assertEquals(240, new MiddleAdInjectionPosHandler(x(300)).getInjectionPositionForPercentage(80));
        String w = "word ".repeat(40);
        // w is 200 characters; half of the 417-character body is 208, inside the paragraph, and
        // 200 + 3 + 10 + 4 = 217 is just past the closing p tag.
        assertEquals(217, pos(w + "<p>" + w.substring(0, 10) + "</p>" + w));
        // An uppercase P tag with no closing tag is expected to give its own start, offset 200.
        assertEquals(200, pos(w + "<P>" + w));
        // Half of 434 is 217, yet 134 is expected, the end of the 34-character table that starts
        // at 100.
        assertEquals(134, pos(w.substring(0, 100) + "<table><tr><td>x</td></tr></table>" + w + w.substring(0, 100)));
        // 205 is right after the br tag that starts at 200.
        assertEquals(205, pos(x(200) + "<br/>" + x(200)));
        // Half of 409 is 204, inside a plain run; 201 is right after the space at 200.
        assertEquals(201, pos(x(200) + " " + x(100) + "<a>y</a>" + x(100)));
        String in = x(10) + " " + x(10);
        // Each of these puts the midpoint inside an element holding a 21-character text with a
        // space and expects the end of the closing tag: 197 + 3 + 21 + 4 = 225 here, 188 + 12 + 21
        // + 13 = 234 for blockquote, 192 + 8 + 21 + 9 = 230 for script.
        assertEquals(225, pos(x(197) + "<a>" + in + "</a>" + x(200)));
        assertEquals(234, pos(x(188) + "<blockquote>" + in + "</blockquote>" + x(200)));
        assertEquals(230, pos(x(192) + "<script>" + in + "</script>" + x(200)));
    }

    @Test
    public void middleAdVisibilityAndOneShotRefresh() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        DetailsScrollView sv = new DetailsScrollView(a);
        DetailsWebView web = new DetailsWebView(a);
        AdView ad = new AdView(a);
        FrameLayout f = new FrameLayout(a);
        f.addView(web, -1, 3000);
        f.addView(ad, -1, 250);
        sv.addView(f);
        web.setMiddleMraidAd(ad);
        MiddleAdDetailsHandler h = new MiddleAdDetailsHandler(web, 200, 100);
        List<Integer> seen = new ArrayList<>();
        // A one-element array so the lambda can count.
        int[] refreshes = new int[1];
        h.setWebObjectVisibilityListener((v, page) -> seen.add(v), 0);
        h.setPositionChangeListener((l, t, an) -> ad.setTranslationY(t));
        h.setRefreshMiddleMraidAdListener(page -> refreshes[0]++);
        sv.setOnDetailsScrollViewListener(h);
        // Reported before the views are attached, so nothing is delivered until layout has run.
        h.onImageSizeKnown("{\"top\":1000,\"bottom\":1250,\"left\":0,\"right\":320}");
        assertEquals(List.of(), seen);
        a.setContentView(sv);
        idle();
        assertEquals(List.of(0), seen);
        // 1100 is the 1000 top from the JSON plus 100.
        assertEquals(1100f, ad.getTranslationY(), 0);
        h.onDetailsWebViewSizeChanged(320, 3000, 0, 0);
        assertEquals("javascript: getInlineFragmentOffset();", shadowOf((WebView) web).getLastLoadedUrl());

        // Down, up and down again: each crossing adds a value, giving 0, 1, 0, 1, while the
        // refresh listener fires only once.
        sv.scrollTo(0, 1000);
        sv.scrollTo(0, 0);
        sv.scrollTo(0, 1000);
        idle();
        assertEquals(List.of(0, 1, 0, 1), seen);
        assertEquals(1, refreshes[0]);
        // After both requests, with scrolling switched off between them, the count is 2.
        h.setShouldRefreshMiddleAd();
        h.setIsScrollable(false);
        h.setShouldRefreshMiddleAd();
        idle();
        assertEquals(2, refreshes[0]);
        h.setIsScrollable(true);
        // Turning scrolling back on asks the page whether an ad may show.
        assertEquals("javascript: canShowAd();", shadowOf((WebView) web).getLastLoadedUrl());

        // A report with top 0 and no right edge, then a scroll to the top, add only a 0 and leave
        // the ad at 1100.
        h.onImageSizeKnown("{\"top\":0,\"bottom\":250,\"left\":0}");
        sv.scrollTo(0, 0);
        assertEquals(List.of(0, 1, 0, 1, 0), seen);
        assertEquals(1100f, ad.getTranslationY(), 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
