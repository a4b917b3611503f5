package com.alnovan.droid.timesfree.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vervewireless.advert.AdView;
import com.vervewireless.capi.ContentItem;
import com.vervewireless.capi.DisplayBlock;
import com.alnovan.droid.timesfree.R;
import com.alnovan.droid.timesfree.common.DetailsScrollView;
import com.alnovan.droid.timesfree.common.DetailsWebView;
import com.alnovan.droid.timesfree.common.Logger;
import com.alnovan.droid.timesfree.v2.detailshandling.JSWebInterface;
import com.alnovan.droid.timesfree.v2.detailshandling.MiddleAdDetailsHandler;
import com.alnovan.droid.timesfree.v2.detailshandling.MiddleAdInjectionPosHandler;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * An article (title, creator, date, body) in one web view, with the middle ad laid over its slot in the body.
 */
public class DetailsActivity extends VerveFragmentActivity {

    private static final String EXTRA_BLOCK = "displayBlock";
    private static final String EXTRA_ITEMS = "contentItems";
    private static final String EXTRA_POSITION = "position";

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
    private ContentItem contentItem;
    private DetailsScrollView scrollView;
    private DetailsWebView webView;
    private AdView middleAdView;

    public static Intent createIntent(DisplayBlock block, List<ContentItem> items, int position, Context context) {
        Intent intent = new Intent(context, DetailsActivity.class);
        intent.putExtra(EXTRA_BLOCK, block);
        intent.putExtra(EXTRA_ITEMS, new ArrayList<ContentItem>(items));
        intent.putExtra(EXTRA_POSITION, position);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        displayBlock = (DisplayBlock) getIntent().getSerializableExtra(EXTRA_BLOCK);
        List<ContentItem> items = (List<ContentItem>) getIntent().getSerializableExtra(EXTRA_ITEMS);
        contentItem = items.get(getIntent().getIntExtra(EXTRA_POSITION, 0));

        scrollView = new DetailsScrollView(this);
        FrameLayout frame = new FrameLayout(this);
        webView = new DetailsWebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        frame.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Hidden until the page reports where the slot is.
        middleAdView = new AdView(this);
        middleAdView.setVisibility(View.INVISIBLE);
        frame.addView(middleAdView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, VerveUtils.pixFromDip(250, this)));
        webView.setMiddleMraidAd(middleAdView);
        scrollView.addView(frame);
        setContentView(scrollView);

        // The offsets of the web view and the scroll view on screen are known after the first layout.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                initMiddleAd();
                loadPage();
            }
        });

        VerveApplication.getInstance().getCAPI().reportPageView(displayBlock, contentItem, false, null, null);
    }

    private void initMiddleAd() {
        int[] scrollViewLocation = new int[2];
        int[] webViewLocation = new int[2];
        scrollView.getLocationOnScreen(scrollViewLocation);
        webView.getLocationOnScreen(webViewLocation);
        final MiddleAdDetailsHandler handler = new MiddleAdDetailsHandler(webView, webViewLocation[1], scrollViewLocation[1]);

        handler.setPositionChangeListener(new MiddleAdDetailsHandler.WebObjectPosChangedCallback() {
            @Override
            public void onWebObjectPositionChanged(int left, int top, boolean animate) {
                middleAdView.setTranslationX(left);
                middleAdView.setTranslationY(top);
                middleAdView.setVisibility(View.VISIBLE);
            }
        });
        handler.setRefreshMiddleMraidAdListener(new MiddleAdDetailsHandler.RefreshMiddleMraidAdCallback() {
            @Override
            public void refreshMiddleMraidAd(int pagePosition) {
                Logger.logDebug("Refreshing middle ad");
                middleAdView.requestAd();
            }
        });

        webView.setSizeChangedListener(handler);
        // The page's script calls back on a background thread.
        webView.addJavascriptInterface(new JSWebInterface(new JSWebInterface.OnImageSizeKnown() {
            @Override
            public void onImageSizeKnown(final String imgRectInJson) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.onImageSizeKnown(imgRectInJson);
                    }
                });
            }
        }), "JSWebInterface");
        scrollView.setOnDetailsScrollViewListener(handler);
        // The scroll view was sized before it had a listener.
        handler.onScrollViewSizeChanged(scrollView, scrollView.getWidth(), scrollView.getHeight(), 0, 0);
    }

    private void loadPage() {
        String body = contentItem.getBody() != null ? contentItem.getBody() : "";
        int adPosition = new MiddleAdInjectionPosHandler(body).getInjectionPositionForPercentage(50);
        if (adPosition != -1) {
            body = body.substring(0, adPosition) + MIDDLE_AD_SLOT + body.substring(adPosition);
        }

        StringBuilder html = new StringBuilder();
        html.append("<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
                .append(PAGE_SCRIPT)
                .append("</head><body>");
        if (!TextUtils.isEmpty(contentItem.getTitle())) {
            html.append("<h2>").append(TextUtils.htmlEncode(contentItem.getTitle())).append("</h2>");
        }
        if (!TextUtils.isEmpty(contentItem.getCreator())) {
            html.append("<p><b>").append(TextUtils.htmlEncode(contentItem.getCreator())).append("</b></p>");
        }
        if (contentItem.getPubDate() != null) {
            html.append("<p><small>").append(DateFormat.getDateTimeInstance().format(contentItem.getPubDate())).append("</small></p>");
        }
        html.append(body).append("</body></html>");

        webView.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.details_save);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.FIRST) {
            VerveApplication.getInstance().getCAPI().saveStory(displayBlock, contentItem);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
