/*
 * Bridge exposed to page JavaScript that forwards an element rectangle, as a JSON string, to a
 * Java listener.
 */
package com.alnovan.droid.timesfree.v2.detailshandling;

import android.webkit.JavascriptInterface;

public class JSWebInterface
{
    private OnImageSizeKnown listener;

    public JSWebInterface(OnImageSizeKnown callback)
    {
        this.listener = callback;
    }

    /**
     * The annotation lets WebView JavaScript call this method. The string is passed on unparsed,
     * and it is dropped when no listener was given.
     */
    @JavascriptInterface
    public void onImageSizeKnown(String imgRectInJson)
    {
        if (this.listener != null) {
            this.listener.onImageSizeKnown(imgRectInJson);
        }

    }

    public interface OnImageSizeKnown
    {
        void onImageSizeKnown(String imgRectInJson);
    }
}
