/*
 * Web view that runs VerveUtils.handleLollipopWebViewChanges on itself in each constructor and,
 * while clickable, takes focus on the first press.
 */
package com.alnovan.droid.timesfree.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.alnovan.droid.timesfree.v2.VerveUtils;

import si.garratia.inuit.android.ui.webvideo.VideoWebView;

/**
 * Custom {@link VideoWebView} which handles {@link VerveUtils#handleLollipopWebViewChanges(WebView)}.
 */
public class CustomWebView extends VideoWebView {

    public CustomWebView(Activity activity) {
        super(activity);
        VerveUtils.handleLollipopWebViewChanges(this);
    }

    private CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        VerveUtils.handleLollipopWebViewChanges(this);
    }

    private CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        VerveUtils.handleLollipopWebViewChanges(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Normal touch handling runs first and its result is returned unchanged; focus is
        // requested only on a down event while the view is clickable and unfocused.
        boolean result = super.onTouchEvent(event);

        if(isClickable()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN && !hasFocus()) {
                requestFocus();
            }
        }

        return result;
    }
}
