/*
 * Forwards scroll-offset and size changes to one optional listener, always after the ScrollView
 * base class has handled them. With no listener set, the events are handled by ScrollView alone.
 */
package com.alnovan.droid.timesfree.common;

import android.content.Context;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll and size changes.
 */
public class DetailsScrollView extends ScrollView {

    public interface OnDetailsScrollViewListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
        void onScrollViewSizeChanged(DetailsScrollView scrollView, int w, int h, int oldw, int oldh);
    }

    /**
     * At most one listener; setting another replaces it, and null turns forwarding off.
     */
    private OnDetailsScrollViewListener listener;

    public DetailsScrollView(Context context) {
        super(context);
    }

    public void setOnDetailsScrollViewListener(OnDetailsScrollViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null) {
            // Passes itself along so one listener can tell which scroll view changed size.
            listener.onScrollViewSizeChanged(this, w, h, oldw, oldh);
        }
    }
}
