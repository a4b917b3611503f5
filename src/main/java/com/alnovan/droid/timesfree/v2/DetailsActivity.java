/*
 * Shows the articles of a section one at a time, moving with previous and next buttons, with the
 * photo, the article text and a middle ad on each page. Pages are kept in a SparseArray keyed by
 * list position; showPage hides the current page, destroys any page more than one step from the
 * new position and builds or reshows the target, so at most three pages live in the pages view.
 * Each Page puts its HTML in a web view through loadPage, which places an ad slot at the body's
 * midpoint. The page's script reports the slot's rectangle through JSWebInterface to a
 * MiddleAdDetailsHandler, whose position callback moves an AdView over that slot. The first
 * showPage is posted until after layout because each page needs the pages view's position on
 * screen.
 */
package com.alnovan.droid.timesfree.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vervewireless.advert.AdView;
import com.vervewireless.capi.ContentItem;
import com.vervewireless.capi.DisplayBlock;
import com.alnovan.droid.timesfree.R;
import com.alnovan.droid.timesfree.common.DetailsScrollView;
import com.alnovan.droid.timesfree.common.DetailsWebView;
import com.alnovan.droid.timesfree.common.Logger;
import com.alnovan.droid.timesfree.data.ImageLoader;
import com.alnovan.droid.timesfree.v2.detailshandling.JSWebInterface;
import com.alnovan.droid.timesfree.v2.detailshandling.MiddleAdDetailsHandler;
import com.alnovan.droid.timesfree.v2.detailshandling.MiddleAdInjectionPosHandler;
import com.alnovan.droid.timesfree.v2.flexibleui.PatternViewHolderHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The articles of a list, one at a time with previous/next: each page has the story's photo above a web view
 * (title, creator, date, body) and its own middle ad laid over its slot in the body.
 */
public class DetailsActivity extends VerveFragmentActivity {

    private static final String EXTRA_BLOCK = "displayBlock";
    private static final String EXTRA_ITEMS = "contentItems";
    private static final String EXTRA_POSITION = "position";

    /**
     * Photo height in dip, turned into pixels for each page; a page without a photo uses 0
     * instead.
     */
    private static final int PHOTO_HEIGHT_DIP = 200;

    /**
     * Slot placed in the body for the middle ad; the script finds it by the id inline-ad, and its
     * 250px height matches the 250dip AdView laid over it.
     */
    private static final String MIDDLE_AD_SLOT = "<div id=\"inline-ad\" style=\"height:250px\"></div>";

    // getInlineFragmentOffset reports the slot's rectangle in page coordinates (CSS pixels).
    private static final String PAGE_SCRIPT = "<script>"
            + "function getInlineFragmentOffset() {"
            + " var slot = document.getElementById('inline-ad');"
            + " if (!slot) return;"
            + " var r = slot.getBoundingClientRect();"
            + " var x = window.scrollX, y = window.scrollY;"
            + " window.JSWebInterface.onImageSizeKnown(JSON.stringify({top: Math.round(r.top + y),"
            + " bottom: Math.round(r.bottom + y), left: Math.round(r.left + x), right: Math.round(r.right + x)}));"
            + "}"
            + "function canShowAd() {"
            + " var slot = document.getElementById('inline-ad');"
            + " if (slot) getInlineFragmentOffset();"
            + " return slot != null;"
            + "}"
            + "</script>";

    private DisplayBlock displayBlock;
    private List<ContentItem> items;
    private int position;
    /**
     * Live pages keyed by list position; only positions within one step of position are kept.
     */
    private final SparseArray<Page> pages = new SparseArray<Page>();
    private FrameLayout pagesView;
    private View previousButton;
    private View nextButton;

    public static Intent createIntent(DisplayBlock block, List<ContentItem> items, int position, Context context) {
        Intent intent = new Intent(context, DetailsActivity.class);
        intent.putExtra(EXTRA_BLOCK, block);
        // Copied into an ArrayList so the list can travel as a Serializable extra, whatever List
        // type the caller passes.
        intent.putExtra(EXTRA_ITEMS, new ArrayList<ContentItem>(items));
        intent.putExtra(EXTRA_POSITION, position);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details_activity);

        displayBlock = (DisplayBlock) getIntent().getSerializableExtra(EXTRA_BLOCK);
        items = (List<ContentItem>) getIntent().getSerializableExtra(EXTRA_ITEMS);
        // With no position extra, the first item is shown.
        position = getIntent().getIntExtra(EXTRA_POSITION, 0);

        pagesView = (FrameLayout) findViewById(R.id.detailsPages);
        previousButton = findViewById(R.id.detailsPrevious);
        nextButton = findViewById(R.id.detailsNext);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons are disabled at the ends of the list (see showPage), so position
                // never steps outside the list.
                showPage(position - 1, true);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(position + 1, true);
            }
        });

        // The offset of the pages on screen is known after the first layout.
        pagesView.post(new Runnable() {
            @Override
            public void run() {
                showPage(position, false);
            }
        });
    }

    /**
     * Hides the page shown, then shows the page at newPosition. As in a pager, the pages next to the shown one are
     * kept (shown again, their ad is refreshed); those farther away are destroyed.
     */
    private void showPage(int newPosition, boolean onSwipe) {
        // On the first call the map is empty, so there is no page to hide.
        Page page = pages.get(position);
        if (page != null) {
            page.setShown(false);
        }
        position = newPosition;
        previousButton.setEnabled(position > 0);
        nextButton.setEnabled(position < items.size() - 1);
        // Walks backwards because removeAt shifts the later indices. Example: pages 2 and 3 exist
        // and position becomes 4, so page 2 (distance 2) is destroyed, page 3 stays hidden and
        // page 4 is built.
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (Math.abs(pages.keyAt(i) - position) > 1) {
                pages.valueAt(i).destroy();
                pages.removeAt(i);
            }
        }
        page = pages.get(position);
        if (page == null) {
            // A new page is added last to the FrameLayout, so it draws on top of any kept
            // neighbour, and it starts visible.
            pages.put(position, new Page(items.get(position)));
        } else {
            page.setShown(true);
            // A page shown again asks its handler to load a fresh middle ad.
            page.handler.setShouldRefreshMiddleAd();
        }

        // onSwipe is false only for the first page opened from the list and true for each button
        // step.
        VerveApplication.getInstance().getCAPI().reportPageView(displayBlock, items.get(position), onSwipe, null, null);
    }

    private class Page {
        /**
         * Outer view of the page; it is what gets added to and removed from the pages view, and
         * what setShown hides.
         */
        private final DetailsScrollView scrollView = new DetailsScrollView(DetailsActivity.this);
        private final MiddleAdDetailsHandler handler;

        Page(final ContentItem contentItem) {
            FrameLayout frame = new FrameLayout(DetailsActivity.this);
            int photoHeight = VerveUtils.pixFromDip(PHOTO_HEIGHT_DIP, DetailsActivity.this);
            // Asks for a photo URL sized to the screen width and the photo height; null means the
            // story has no photo and the page starts with the web view.
            String photoUrl = PatternViewHolderHelper.getCellImageURL(contentItem, VerveUtils.getScreenWidth(DetailsActivity.this), photoHeight, new boolean[1]);
            if (photoUrl != null) {
                ImageView photo = new ImageView(DetailsActivity.this);
                photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(MixedMediaActivity.createIntent(displayBlock, contentItem, 0, true, DetailsActivity.this));
                    }
                });
                ImageLoader.getInstance(DetailsActivity.this).displayImage(photoUrl, photo);
                frame.addView(photo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, photoHeight));
            } else {
                // Without a photo the web view's top margin and the handler's header offset are
                // both zero.
                photoHeight = 0;
            }
            final DetailsWebView webView = new DetailsWebView(DetailsActivity.this);
            webView.getSettings().setJavaScriptEnabled(true);
            FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The web view starts under the photo; the same height goes to the handler as the
            // header above it.
            webViewParams.topMargin = photoHeight;
            frame.addView(webView, webViewParams);
            // Hidden until the page reports where the slot is.
            final AdView middleAdView = new AdView(DetailsActivity.this);
            middleAdView.setVisibility(View.INVISIBLE);
            frame.addView(middleAdView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, VerveUtils.pixFromDip(250, DetailsActivity.this)));
            // The web view is given the ad view it overlays.
            webView.setMiddleMraidAd(middleAdView);
            scrollView.addView(frame);
            pagesView.addView(scrollView);

            // The page fills the pages view; its web view starts below the photo.
            int[] pagesViewLocation = new int[2];
            pagesView.getLocationOnScreen(pagesViewLocation);
            // The pages view's top on screen is passed for both arguments; it is read here, which
            // is why pages are built only after the first layout.
            handler = new MiddleAdDetailsHandler(webView, pagesViewLocation[1], pagesViewLocation[1]);
            handler.setAdditionalHeaderAboveOffset(photoHeight);

            handler.setPositionChangeListener(new MiddleAdDetailsHandler.WebObjectPosChangedCallback() {
                @Override
                public void onWebObjectPositionChanged(int left, int top, boolean animate) {
                    // The handler's left and top, in this frame's pixels, move the ad onto the
                    // slot; it is made visible on the first report.
                    middleAdView.setTranslationX(left);
                    middleAdView.setTranslationY(top);
                    middleAdView.setVisibility(View.VISIBLE);
                }
            });
            handler.setRefreshMiddleMraidAdListener(new MiddleAdDetailsHandler.RefreshMiddleMraidAdCallback() {
                @Override
                public void refreshMiddleMraidAd(int pagePosition) {
                    Logger.logDebug("Refreshing middle ad");
                    // Each refresh asks the ad view for a new ad, for example when a kept page is
                    // shown again.
                    middleAdView.requestAd();
                }
            });

            // The same handler follows size changes of the web view here and scrolling of the page
            // through the listener set below.
            webView.setSizeChangedListener(handler);
            // The page's script calls back on a background thread.
            webView.addJavascriptInterface(new JSWebInterface(new JSWebInterface.OnImageSizeKnown() {
                @Override
                public void onImageSizeKnown(final String imgRectInJson) {
                    // The handler moves views, so the reported rectangle is handed over on the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.onImageSizeKnown(imgRectInJson);
                        }
                    });
                }
            }), "JSWebInterface");
            scrollView.setOnDetailsScrollViewListener(handler);
            loadPage(webView, contentItem);
        }

        private void setShown(boolean shown) {
            // A hidden page stays laid out under the shown one, so its offsets stay right.
            scrollView.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
            // Only the shown page's handler reacts to scrolling.
            handler.setIsScrollable(shown);
        }

        private void destroy() {
            // Callbacks are cleared before the view leaves the pages view, so a destroyed page
            // gets no more handler work.
            handler.clearCallbacks();
            pagesView.removeView(scrollView);
        }
    }

    private void loadPage(DetailsWebView webView, ContentItem contentItem) {
        // An item with no body is treated as an empty body.
        String body = contentItem.getBody() != null ? contentItem.getBody() : "";
        // Asks for a place in the body about halfway through. Example: position 120 puts the slot
        // between body characters 119 and 120; -1 leaves the body as it is, so the script finds no
        // slot and the ad stays hidden.
        int adPosition = new MiddleAdInjectionPosHandler(body).getInjectionPositionForPercentage(50);
        if (adPosition != -1) {
            body = body.substring(0, adPosition) + MIDDLE_AD_SLOT + body.substring(adPosition);
        }

        StringBuilder html = new StringBuilder();
        html.append("<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
                .append(PAGE_SCRIPT)
                .append("</head><body>");
        if (!TextUtils.isEmpty(contentItem.getTitle())) {
            // Title and creator are HTML-escaped, while the body is inserted as HTML.
            html.append("<h2>").append(TextUtils.htmlEncode(contentItem.getTitle())).append("</h2>");
        }
        if (!TextUtils.isEmpty(contentItem.getCreator())) {
            html.append("<p><b>").append(TextUtils.htmlEncode(contentItem.getCreator())).append("</b></p>");
        }
        if (contentItem.getPubDate() != null) {
            // The date uses the default date-and-time format of the device's locale.
            html.append("<p><small>").append(DateFormat.getDateTimeInstance().format(contentItem.getPubDate())).append("</small></p>");
        }
        html.append(body).append("</body></html>");

        // No base URL, so the page's relative links and images have nothing to resolve against.
        webView.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A single Save item, identified by Menu.FIRST.
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.details_save);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.FIRST) {
            // Saves the story on screen, not the one first opened.
            VerveApplication.getInstance().getCAPI().saveStory(displayBlock, items.get(position));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Clears the handler callbacks of each page still kept; their views go away with the
        // activity.
        for (int i = 0; i < pages.size(); i++) {
            pages.valueAt(i).handler.clearCallbacks();
        }
        super.onDestroy();
    }
}
