// Stand-in for the push service SDK's entry point: take-off succeeds when the options hold a
// key and secret for their mode; no push service is contacted.
package com.urbanairship;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.urbanairship.push.PushManager;

public class UAirship {

    private static final String TAG = "UAirship";

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private final PushManager pushManager = new PushManager();

    private UAirship() {
    }

    public static void takeOff(Application application, AirshipConfigOptions options, final OnReadyCallback callback) {
        String key = options.inProduction ? options.productionAppKey : options.developmentAppKey;
        String secret = options.inProduction ? options.productionAppSecret : options.developmentAppSecret;
        if (key == null || secret == null) {
            Log.w(TAG, "Take-off failed: no app key/secret for " + (options.inProduction ? "production" : "development"));
            return;
        }
        Log.i(TAG, "Take-off with key " + key + (options.inProduction ? " (production)" : " (development)"));
        final UAirship airship = new UAirship();
        // The ready callback is posted to the main looper here, unlike Urban Airship, which runs
        // it on the background thread that performs take-off.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAirshipReady(airship);
            }
        });
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
