/*
 * Base activity that reports the app's foreground and background state to VerveApplication from
 * its lifecycle. Each resume records this activity's hash and marks the app as in the foreground.
 * A stop marks it as in the background only if no other activity has resumed since and no splash
 * or interstitial ad is covering it. When the finishing task root is destroyed, the application is
 * told that the app is finishing.
 */
package com.alnovan.droid.timesfree.v2;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import java.util.Locale;

public class VerveFragmentActivity extends FragmentActivity {

    /**
     * A default locale without a language falls back to US English.
     */
    public static void handleDefaultLocale(Context context) {
        if (TextUtils.isEmpty(Locale.getDefault().getLanguage())) {
            Locale.setDefault(Locale.US);
            Resources resources = context.getResources();
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.setLocale(Locale.US);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        VerveApplication app = VerveApplication.getInstance();
        // The hash is set before the state change. The onStop of the activity being left runs
        // after this resume, so it finds a different hash and does not report the background.
        app.setLastActivityInForegroundHash(hashCode());
        app.setAppState(VerveApplication.AppState.IN_FOREGROUND, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        VerveApplication app = VerveApplication.getInstance();
        // Another activity of the app that resumed meanwhile has taken the hash over.
        if (app.getLastActivityInForegroundHash() == hashCode()
                && !app.isPausedForSplashAd() && !app.isPausedForInterstitialAd()) {
            app.setAppState(VerveApplication.AppState.IN_BACKGROUND, this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isTaskRoot() && isFinishing()) {
            VerveApplication.getInstance().onFinishing();
        }
    }
}
