// Stand-in for the Inuit video-capable WebView (not available here): a plain WebView.
package si.garratia.inuit.android.ui.webvideo;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class VideoWebView extends WebView {

    public VideoWebView(Context context) {
        super(context);
    }

    public VideoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
