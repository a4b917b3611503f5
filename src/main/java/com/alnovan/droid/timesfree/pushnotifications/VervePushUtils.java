/*
 * Decides from the app configuration whether push is set up for Urban Airship or Parse, turns each
 * service's manifest components on or off, and starts Parse push. A configuration key counts as
 * set only when it holds a non-empty string. isPushConfigured is true if any single push key is
 * set, while the two validity checks need a complete set of keys for their service. Turning
 * components on or off does not initialize anything: initParsePush builds the Parse client from
 * the config, saves this device's installation and subscribes it in the background.
 */
package com.alnovan.droid.timesfree.pushnotifications;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.alnovan.droid.timesfree.common.Logger;
import com.alnovan.droid.timesfree.v2.VerveAppConfig;

/**
 * Push set-up from the configuration: Urban Airship or Parse, each with its manifest components.
 */
public class VervePushUtils {

    private static final String[] UA_COMPONENTS = {
            "com.urbanairship.push.PushService"
    };

    private static final String[] PARSE_COMPONENTS = {
            "com.parse.PushService",
            "com.parse.ParsePushBroadcastReceiver",
            "com.parse.GcmBroadcastReceiver"
    };

    private static boolean isSet(String key) {
        // A missing key (null) and an empty value both count as not set.
        return !TextUtils.isEmpty(VerveAppConfig.getString(key, null));
    }

    public static boolean isPushConfigured() {
        // Any one key is enough: with only ua_key set this is true, yet isUAPushConfigValid is
        // false because ua_gcm_id and ua_secret are missing.
        return isSet("ua_gcm_id") || isSet("ua_key") || isSet("ua_secret") || isSet("ua_key_dev")
                || isSet("ua_secret_dev") || isSet("parse_app_id") || isSet("parse_client_key");
    }

    public static boolean isUAPushConfigValid() {
        // The GCM id is always required, plus a complete production pair or a complete development
        // pair; a key without its secret does not count.
        return isSet("ua_gcm_id")
                && ((isSet("ua_key") && isSet("ua_secret")) || (isSet("ua_key_dev") && isSet("ua_secret_dev")));
    }

    public static boolean isParsePushConfigValid() {
        return isSet("parse_app_id") && isSet("parse_client_key");
    }

    public static void setUAComponentsEnabled(Context context, boolean enabled) {
        setComponentsEnabled(context, UA_COMPONENTS, enabled);
    }

    public static void setParsePushComponentsEnabled(Context context, boolean enabled) {
        setComponentsEnabled(context, PARSE_COMPONENTS, enabled);
    }

    /**
     * Applies the same enabled or disabled state to each listed class, resolved as a component of
     * the context's own package.
     */
    private static void setComponentsEnabled(Context context, String[] classNames, boolean enabled) {
        PackageManager pm = context.getPackageManager();
        int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        for (String className : classNames) {
            // DONT_KILL_APP changes the component state without stopping the running app process.
            pm.setComponentEnabledSetting(new ComponentName(context, className), state, PackageManager.DONT_KILL_APP);
            Logger.logDebug("Push component " + className + (enabled ? " enabled" : " disabled"));
        }
    }

    public static void initParsePush(Context context) {
        // Application id, client key and server URL all come from the config, so
        // isParsePushConfigValid is the check to pass before calling this.
        Parse.initialize(new Parse.Configuration.Builder(context)
                .applicationId(VerveAppConfig.getString("parse_app_id", null))
                .clientKey(VerveAppConfig.getString("parse_client_key", null))
                .server(VerveAppConfig.getString("parse_server", null))
                .build());
        // Saves this device's installation record in the background so the Parse backend can
        // address pushes to it.
        ParseInstallation.getCurrentInstallation().saveInBackground();
        ParsePush.subscribeInBackground("");
        Logger.logDebug("Parse push initialized");
    }
}
