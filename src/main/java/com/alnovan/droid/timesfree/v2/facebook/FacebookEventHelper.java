/*
 * Starts the Facebook SDK and app-event logging using the app id from the app configuration. When
 * no id is configured, it only writes a debug log.
 */
package com.alnovan.droid.timesfree.v2.facebook;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.alnovan.droid.timesfree.common.Logger;
import com.alnovan.droid.timesfree.v2.VerveAppConfig;

public class FacebookEventHelper {

    /**
     * Starts the Facebook SDK and app events only when the configuration gives an app id.
     */
    public static void initializeSdk(Context context) {
        String appId = VerveAppConfig.getString("facebook_app_id", null);
        if (TextUtils.isEmpty(appId)) {
            Logger.logDebug("Facebook app id not configured, SDK not initialized");
            return;
        }
        // The id is set before sdkInitialize so that initialization uses the configured value.
        // activateApp needs the Application, which is why the application context is cast.
        FacebookSdk.setApplicationId(appId);
        FacebookSdk.sdkInitialize(context);
        AppEventsLogger.activateApp((Application) context.getApplicationContext());
        Logger.logDebug("Facebook SDK initialized");
    }
}
