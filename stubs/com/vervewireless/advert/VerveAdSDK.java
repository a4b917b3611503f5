// Stand-in for the ad SDK entry point: shows no ads (every request answers "no ad") and
// gives the device's last known location.
package com.vervewireless.advert;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class VerveAdSDK {

    private static final String TAG = "VerveAdSDK";

    private static VerveAdSDK instance;

    private final Application app;

    public VerveAdSDK(Application app) {
        this.app = app;
        instance = this;
    }

    public static VerveAdSDK instance() {
        return instance;
    }

    public Location getLocation() {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null)
            return null;
        try {
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            return location;
        } catch (SecurityException e) {
            return null;
        }
    }

    public void requestSplashAd(Activity activity, final AdListener listener) {
        Log.d(TAG, "Splash ad requested: no ad");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAdReturned();
            }
        });
    }
}
