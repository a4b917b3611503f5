package com.alnovan.droid.timesfree.v2;

import android.app.Activity;
import android.os.Bundle;

import com.vervewireless.advert.AdListener;
import com.vervewireless.advert.VerveAdSDK;
import com.alnovan.droid.timesfree.common.Logger;
import com.alnovan.droid.timesfree.managers.SettingsManager;

import java.util.Date;

/**
 * Asks for a splash ad when the app comes back from the background; finishes when none comes.
 * A plain Activity: the activity it covers must not count as left for the background.
 */
public class SplashAdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VerveApplication app = VerveApplication.getInstance();
        app.setPausedForSplashAd(true);

        VerveAdSDK.instance().requestSplashAd(this, new AdListener() {
            @Override
            public void onNoAdReturned() {
                Logger.logDebug("No splash ad");
                finish();
            }
        });
        app.getCAPI().reportSplashAdRequest();
        SettingsManager.getInstance().setSplashAdLast(new Date().getTime());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only now, after the covered activity has resumed.
        if (isFinishing()) {
            VerveApplication.getInstance().setPausedForSplashAd(false);
        }
    }
}
