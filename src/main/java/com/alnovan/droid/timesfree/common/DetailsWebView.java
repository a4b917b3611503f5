/*
 * Extends the app's CustomWebView to forward size changes to one optional listener after the base
 * class handles them, and to hold a view reference set and read by callers.
 */
package com.alnovan.droid.timesfree.common;

import android.app.Activity;
import android.view.View;

/**
 * Web view of the details screen: reports its size changes and knows the middle ad view laid over it.
 */
public class DetailsWebView extends CustomWebView {

    public interface DetailsWebViewSizeChangedForJS {
        void onDetailsWebViewSizeChanged(int w, int h, int oldw, int oldh);
    }

    private DetailsWebViewSizeChangedForJS sizeChangedListener;
    /**
     * Only stored and returned here; this class neither lays it out nor adds it to any view
     * hierarchy.
     */
    private View middleMraidAd;

    public DetailsWebView(Activity activity) {
        super(activity);
    }

    public void setSizeChangedListener(DetailsWebViewSizeChangedForJS sizeChangedListener) {
        this.sizeChangedListener = sizeChangedListener;
    }

    public View getMiddleMraidAd() {
        return middleMraidAd;
    }

    public void setMiddleMraidAd(View middleMraidAd) {
        this.middleMraidAd = middleMraidAd;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangedListener != null) {
            sizeChangedListener.onDetailsWebViewSizeChanged(w, h, oldw, oldh);
        }
    }
}
