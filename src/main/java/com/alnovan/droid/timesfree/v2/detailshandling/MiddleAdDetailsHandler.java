/*
 * Tracks where an inline element of an article WebView sits inside the surrounding scroll view and
 * whether it is on screen, to drive a middle MRAID ad. Size changes, and scrolls made before a
 * usable size is known, call the page's getInlineFragmentOffset function. The page's rectangle
 * comes back through onImageSizeKnown and is scaled to device pixels. Each new rectangle, scroll
 * or scroll view resize reruns the visibility check. That check reports the element's position and
 * any visibility change, and on becoming visible it may ask for one ad refresh per arming by
 * setShouldRefreshMiddleAd.
 */
package com.alnovan.droid.timesfree.v2.detailshandling;

import android.graphics.Rect;

import com.alnovan.droid.timesfree.R;
import com.alnovan.droid.timesfree.common.DetailsScrollView;
import com.alnovan.droid.timesfree.common.DetailsWebView;
import com.alnovan.droid.timesfree.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MiddleAdDetailsHandler implements DetailsWebView.DetailsWebViewSizeChangedForJS, JSWebInterface.OnImageSizeKnown, DetailsScrollView.OnDetailsScrollViewListener {
    private DetailsWebView webView;
    /**
     * The two vertical offsets come from the creator. Both must be above zero, or the visibility
     * check does nothing.
     */
    private int offsetYToWebView;
    private int offsetYToScrollView;
    /**
     * Last vertical scroll position received in onScrollChanged.
     */
    private int currentVerticalScrollOrigin;
    /**
     * Element rectangle in device pixels within the web content. It stays null until the page
     * first reports it.
     */
    private Rect imageRectInPx;
    private int maxVisibleHeightOfScrollView;
    private float screenDensity;
    private WebObjectVisibilityChangeCallback visibilityChangeListener;
    private RefreshMiddleMraidAdCallback refreshMiddleMraidAdListener;
    private WebObjectPosChangedCallback positionChangeListener;
    /**
     * Holds -1 before any check, then 0 for hidden or 1 for visible. Starting at -1 makes the
     * first check always report a change.
     */
    private int isImageVisible = -1;
    private int indicatorHeight;
    private boolean isVideoPlaying;
    /**
     * Set when the reported rectangle has positive height. Until then, each scroll asks the page
     * for the rectangle again.
     */
    boolean isSizeOK = false;
    /**
     * Starts armed, so the first time the ad becomes visible it may be refreshed.
     */
    private boolean shouldRefreshMiddleMraidAd = true;
    private boolean isMiddleMraidAdVisible;
    private int pagePosition;
    private boolean isScrollable = true;
    /**
     * Makes setAdditionalHeaderAboveOffset take effect only once.
     */
    private boolean headerAboveOffsetAdded;

    public MiddleAdDetailsHandler(DetailsWebView webView, int offsetYToWebView, int offsetYToScrollView) {
        this.webView = webView;
        this.offsetYToWebView = offsetYToWebView;
        this.offsetYToScrollView = offsetYToScrollView;
        this.screenDensity = webView.getContext().getResources().getDisplayMetrics().density;
        // Height of the media indicator, taken off the reported top while a video plays.
        this.indicatorHeight = webView.getContext().getResources().getDimensionPixelSize(R.dimen.details_media_items_indicator_height);
    }

    /**
     * Pushes the position from the cached rectangle without rechecking visibility, and does
     * nothing before the first rectangle arrives. The reported top is offsetYToWebView minus
     * offsetYToScrollView plus the rectangle top, less the indicator height while a video plays.
     */
    public void updateCoordinates() {
        if (this.imageRectInPx != null && this.positionChangeListener != null) {
            this.positionChangeListener.onWebObjectPositionChanged(this.imageRectInPx.left, this.offsetYToWebView - this.offsetYToScrollView + this.imageRectInPx.top - (this.isVideoPlaying? this.indicatorHeight : 0), false);
        }
    }

    @Override
    public void onDetailsWebViewSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0) {
            this.updateObjectRect();
        }
    }

    @Override
    public void onImageSizeKnown(String imgRectInJson) {
        try {
            JSONObject json = new JSONObject(imgRectInJson);
            float top = json.getInt("top");
            float bottom = json.getInt("bottom");
            float left = json.getInt("left");
            float right = json.getInt("right");
            this.isSizeOK = bottom - top > 0.0F;
            // JS reports CSS pixels; convert to device pixels
            this.imageRectInPx = new Rect((int)(left * this.screenDensity), (int)(top * this.screenDensity), (int)(right * this.screenDensity), (int)(bottom * this.screenDensity));
            // Example: at density 2.0 a reported top of 150 is stored as 300. The rectangle is
            // stored even when its height is not positive, and the visibility check then runs with
            // it.
            this.isWebObjectVisibleAfterRecalculation();
        } catch (JSONException e) {
            // Malformed JSON keeps the previous rectangle and size flag.
            Logger.logDebug("onImageSizeKnown, parse exception: " + e.getMessage());
        }

    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The scroll position is stored first so that both branches see the new origin.
        this.currentVerticalScrollOrigin = t;
        if (!this.isSizeOK) {
            this.updateObjectRect();
        } else {
            this.isWebObjectVisibleAfterRecalculation();
        }

    }

    public void updateObjectRect() {
        if (this.webView != null) {
            // Runs the page's getInlineFragmentOffset function. Nothing is returned here; any
            // rectangle arrives later through onImageSizeKnown.
            this.webView.loadUrl("javascript: getInlineFragmentOffset();");
        }

    }

    @Override
    public void onScrollViewSizeChanged(DetailsScrollView scrollView, int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0) {
            Rect r = new Rect();
            scrollView.getLocalVisibleRect(r);
            // Uses the visible height of the scroll view. When the visible rect has no height, its
            // top value is used instead.
            this.maxVisibleHeightOfScrollView = r.bottom - r.top > 0?r.bottom - r.top:r.top;
            this.isWebObjectVisibleAfterRecalculation();
        }

    }

    /**
     * Does nothing until a rectangle, positive offsets and a visible height are all known.
     * Example: scroll 500 plus offsetYToScrollView 100 minus offsetYToWebView 300 gives origin
     * 300. With a rectangle from 800 to 1000 and a visible height of 600, the top is reached (300
     * >= 200) and the bottom is not passed (300 < 1000), so visibility is 1.
     */
    private void isWebObjectVisibleAfterRecalculation() {
        if (this.imageRectInPx != null && this.offsetYToScrollView > 0 && this.offsetYToWebView > 0 && this.maxVisibleHeightOfScrollView > 0) {
            int scrollOriginInWebView = this.currentVerticalScrollOrigin + this.offsetYToScrollView - this.offsetYToWebView + (this.isVideoPlaying?this.indicatorHeight:0);
            // The element counts as reached once it is within one visible height below the scroll
            // origin.
            boolean isTopReached = scrollOriginInWebView >= this.imageRectInPx.top - this.maxVisibleHeightOfScrollView;
            if (this.positionChangeListener != null) {
                this.positionChangeListener.onWebObjectPositionChanged(this.imageRectInPx.left, this.offsetYToWebView - this.offsetYToScrollView + this.imageRectInPx.top - (this.isVideoPlaying?this.indicatorHeight:0), false);
            }

            boolean isBottomNotPassed = scrollOriginInWebView < this.imageRectInPx.bottom;
            int newVisibility = isTopReached && isBottomNotPassed?1:0;
            // Listeners hear only changes, not every scroll.
            if (newVisibility != this.isImageVisible) {
                this.onWebObjectVisibilityChanged(this.isImageVisible, newVisibility);
                this.isImageVisible = newVisibility;
            }
        }

    }

    private void onWebObjectVisibilityChanged(int oldVisibility, int newVisibility) {
        if (this.visibilityChangeListener != null) {
            this.visibilityChangeListener.onWebObjectVisibilityChanged(newVisibility, this.pagePosition);
        }

        this.isMiddleMraidAdVisible = newVisibility == 1;
        if (newVisibility == 1) {
            // A refresh needs the flag armed, an ad view present and at least partly on screen.
            // The flag is cleared before the listener and scrollable checks, so with no listener,
            // or with scrolling off, the armed refresh is used up without a call.
            if (this.shouldRefreshMiddleMraidAd && this.webView.getMiddleMraidAd() != null && this.webView.getMiddleMraidAd().getLocalVisibleRect(new Rect())) {
                this.shouldRefreshMiddleMraidAd = false;
                if (this.refreshMiddleMraidAdListener != null && this.isScrollable) {
                    this.refreshMiddleMraidAdListener.refreshMiddleMraidAd(this.pagePosition);
                }
            }
        }

    }

    /**
     * The page position is passed back with every visibility and refresh callback.
     */
    public void setWebObjectVisibilityListener(WebObjectVisibilityChangeCallback visibilityChangeListener, int pagePosition) {
        this.visibilityChangeListener = visibilityChangeListener;
        this.pagePosition = pagePosition;
    }

    public void setPositionChangeListener(WebObjectPosChangedCallback positionChangeListener) {
        this.positionChangeListener = positionChangeListener;
    }

    public void setRefreshMiddleMraidAdListener(RefreshMiddleMraidAdCallback refreshMiddleMraidAdListener) {
        this.refreshMiddleMraidAdListener = refreshMiddleMraidAdListener;
    }

    /**
     * Clears only the listeners; geometry and flags keep their values.
     */
    public void clearCallbacks() {
        this.visibilityChangeListener = null;
        this.refreshMiddleMraidAdListener = null;
        this.positionChangeListener = null;
    }

    /**
     * Refreshes now if the ad is visible, otherwise arms the flag for the next time it becomes
     * visible.
     */
    public void setShouldRefreshMiddleAd() {
        if (this.isMiddleMraidAdVisible) {
            if (this.refreshMiddleMraidAdListener != null && this.isScrollable) {
                this.refreshMiddleMraidAdListener.refreshMiddleMraidAd(this.pagePosition);
            }
        } else {
            this.shouldRefreshMiddleMraidAd = true;
        }

    }

    public void setVideoPlaying(boolean videoPlaying) {
        this.isVideoPlaying = videoPlaying;
    }

    /**
     * Only the first call changes the offset. Later calls are ignored even if they pass a
     * different value.
     */
    public void setAdditionalHeaderAboveOffset(int additionalHeaderAboveOffset) {
        if (!this.headerAboveOffsetAdded) {
            this.offsetYToWebView += additionalHeaderAboveOffset;
            this.headerAboveOffsetAdded = true;
        }

    }

    public void setIsScrollable(boolean isScrollable) {
        this.isScrollable = isScrollable;
        if (isScrollable) {
            // Turning scrolling on runs the page's canShowAd function. Turning it off only blocks
            // refresh requests.
            this.webView.loadUrl("javascript: canShowAd();");
        }

    }

    public interface WebObjectPosChangedCallback {
        /**
         * Left and top are in pixels; calls from this class always pass false for animate.
         */
        void onWebObjectPositionChanged(int left, int top, boolean animate);
    }

    public interface RefreshMiddleMraidAdCallback {
        void refreshMiddleMraidAd(int pagePosition);
    }

    public interface WebObjectVisibilityChangeCallback {
        void onWebObjectVisibilityChanged(int visibility, int pagePosition);
    }
}
