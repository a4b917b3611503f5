// Stand-in for the ad SDK's banner view: stays empty, every request answers "no ad".
package com.vervewireless.advert;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public void requestAd() {
        Log.d("VerveAdSDK", "Banner ad requested: no ad");
    }
}
