/*
 * Sets up the app when its main process starts and tracks whether the app is in the foreground.
 * Only in the main app process does onCreate load the configuration, create the content API
 * manager and ad SDK, pick at most one push provider (Urban Airship first, otherwise Parse) and
 * create the flexible UI handler. setAppState drives the shared state. Entering the foreground
 * from the background may start a splash ad and a CSS auto refresh. Any foreground entry starts a
 * location read that repeats every 15 minutes, and leaving the foreground stops it. Urban Airship
 * take-off is asynchronous, so callers learn of success through a flag or a one-shot listener.
 */
package com.alnovan.droid.timesfree.v2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.notifications.DefaultNotificationFactory;
import com.vervewireless.advert.VerveAdSDK;
import com.alnovan.droid.timesfree.Configuration;
import com.alnovan.droid.timesfree.R;
import com.alnovan.droid.timesfree.common.Logger;
import com.alnovan.droid.timesfree.managers.ContentApiManager;
import com.alnovan.droid.timesfree.managers.SettingsManager;
import com.alnovan.droid.timesfree.pushnotifications.VervePushUtils;
import com.alnovan.droid.timesfree.v2.facebook.FacebookEventHelper;
import com.alnovan.droid.timesfree.v2.flexibleui.FlexibleUiHandler;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.garratia.tumivut.Tumivut;

public class VerveApplication extends MultiDexApplication{
    
    /**
     * setAppState ignores a change to the state it already holds. A change into START triggers no
     * side effects.
     */
    public enum AppState {
        START, IN_FOREGROUND, IN_BACKGROUND, IN_BACKGROUND_FOR_EXTERNAL_ACTIVITY, STOP;
    }
    
    /**
     * Assigned at the start of onCreate, so getInstance returns null before the application has
     * been created.
     */
    private static VerveApplication instance;
    /**
     * At most one pending listener is kept. It is called once when take-off completes and is then
     * cleared.
     */
    private UrbanAirshipTakeOffListener takeOffListener;
    private boolean uaTakeOffSuccess;
    private ContentApiManager capi;
    
    /**
     * START is the state until the first setAppState call.
     */
    private AppState appState = AppState.START;
    private boolean isPausedForSplashAd = false, isPausedForInterstitialAd = false;
    /**
     * -1 means no activity hash has been recorded yet.
     */
    private int lastActivityInForegroundHash = -1;
    private VerveAdSDK adSDK;
    private Configuration configuration;
    private FlexibleUiHandler flexibleUiHandler;
    
    public static VerveApplication getInstance() {
        return instance;
    }
    
    public ContentApiManager getCAPI() {
        return capi; 
    }
    
    public Configuration getConfiguration() {
        return configuration;
    }
    
    @Override
    public void onCreate() {
        // Set before anything else so that getInstance works for all code that runs later in
        // onCreate.
        instance = this;
        
        super.onCreate();
        
        ActivityManager.RunningAppProcessInfo process = getProcessInfo();
        // If getProcessInfo found no match, it returns a blank info whose processName is null.
        // equals then returns false, so that process is treated as a secondary process.
        boolean isAppProcess = getPackageName().equals(process.processName);
        Logger.logDebug("VerveApplication - onCreate - Process: " + process.processName + ", PID: " + process.pid);
        
        // QA builds - starting Tumivut
        if (getPackageName().startsWith("com.vervewireless.droid.qa")) {
            // Options passed to Tumivut.init. Here only logging mode is switched on.
            Map<String, Object> attr = new HashMap<>();
            attr.put("logging.mode.enabled", true);
            Tumivut.init(getApplicationContext(), "YOUR_TUMIVUT_APP_ID", attr);
        }

        // Secondary processes skip all of this setup, so there capi, adSDK and configuration stay
        // null.
        if (isAppProcess) {
            Logger.logDebug(VerveUtils.isTablet() ? "device is TABLET" : "device is PHONE");       
            capi = new ContentApiManager(this);        
            adSDK = new VerveAdSDK(this);

            configuration = new Configuration();
            // The page view and video play handlers are built from the loaded configuration, so
            // load() must run first. A load failure aborts startup instead of leaving the handlers
            // uninitialised.
            try {
                configuration.load();
                capi.initPageviewHandlers(configuration);
                capi.initVideoPlayHandlers(configuration);
            } catch (IOException e) {
                throw new IllegalStateException("Invalid configuration");
            }

            // getLastLocation already pushes a fresh ad API location into capi. This call also
            // covers the case where only a previously stored location exists.
            Location lastLocation = getLastLocation();
            if (lastLocation != null)
                capi.setLocation(lastLocation);

            // Initializing facebook event handler
            FacebookEventHelper.initializeSdk(getApplicationContext());

            // Initializing Push Notifications
            if (VervePushUtils.isPushConfigured()) { // if push notification config specified
                // The branches leave at most one provider enabled: UA if its config is valid, else
                // Parse if its config is valid, else neither.
                if (VervePushUtils.isUAPushConfigValid()) { // UA config is fine
                    VervePushUtils.setParsePushComponentsEnabled(this, false); // disabling Parse
                    // takeOffUAirship enables the UA components itself before take-off.
                    takeOffUAirship();
                }
                else if (VervePushUtils.isParsePushConfigValid()) { // fallback to Parse
                    VervePushUtils.setUAComponentsEnabled(this, false); // disabling UA
                    VervePushUtils.setParsePushComponentsEnabled(this, true); // enabling Parse
                    VervePushUtils.initParsePush(this); // init parse push
                }
                else {
                    VervePushUtils.setUAComponentsEnabled(this, false); // disabling UA
                    VervePushUtils.setParsePushComponentsEnabled(this, false); // disabling Parse
                }
            }
            else {
                VervePushUtils.setUAComponentsEnabled(this, false); // disabling UA
                VervePushUtils.setParsePushComponentsEnabled(this, false); // disabling Parse
            }
            
            VerveFragmentActivity.handleDefaultLocale(getApplicationContext());
            // Created here with false. getFlexibleUiHandler only creates one, based on the CSS
            // layout setting, when this field is still null.
            flexibleUiHandler = new FlexibleUiHandler(getApplicationContext(), false);
        }
    }
    
    private ActivityManager.RunningAppProcessInfo getProcessInfo() {
        ActivityManager actMgr = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appList = actMgr.getRunningAppProcesses();
        
        // Finds the entry whose pid matches this process. If none matches, a blank
        // RunningAppProcessInfo is returned instead of null.
        for (ActivityManager.RunningAppProcessInfo info: appList)
            if (info.pid == android.os.Process.myPid())
                return info;
        
        return new ActivityManager.RunningAppProcessInfo();
    }
    
    public boolean isInForeground() {
        // IN_BACKGROUND_FOR_EXTERNAL_ACTIVITY, START and STOP all count as not in the foreground.
        return appState == AppState.IN_FOREGROUND;
    }
    
    public boolean isPausedForSplashAd() {
        return isPausedForSplashAd;
    }

    public void setPausedForSplashAd(boolean pausedForSplashAd) {
        isPausedForSplashAd = pausedForSplashAd;
    }
    
    public boolean isPausedForInterstitialAd() {
        return isPausedForInterstitialAd;
    }

    public void setPausedForInterstitialAd(boolean pausedForInterstitialAd) {
        isPausedForInterstitialAd = pausedForInterstitialAd;
    }

    public int getLastActivityInForegroundHash() {
        return lastActivityInForegroundHash;
    }

    public void setLastActivityInForegroundHash(int lastActivityInForegroundHash) {
        this.lastActivityInForegroundHash = lastActivityInForegroundHash;
    }
    
    public void setAppState(AppState newState, Activity activity) {
        // Repeating the current state is a no-op, so the side effects below run only on a real
        // transition.
        if (appState != newState) {
            AppState prevState = appState;
            appState = newState;
            Logger.logDebug("App is changing state: " + prevState.toString() + " -> " + newState.toString());
            if (appState != AppState.START) {
                if (appState == AppState.IN_FOREGROUND) {
                    // Every move into the foreground reads the location now and schedules the next
                    // read 15 minutes later.
                    startLocationUpdateForVervePageViewHandler();
                    // Splash ad and CSS refresh apply only when coming back from IN_BACKGROUND,
                    // not from START or IN_BACKGROUND_FOR_EXTERNAL_ACTIVITY. activity must be
                    // non-null on this path.
                    if (prevState == AppState.IN_BACKGROUND) {  
                        final SettingsManager settings = SettingsManager.getInstance();

                        // Checking splash ad
                        boolean canShowSplashAd = !capi.isHierarchyObsolete();
                        if (canShowSplashAd) {
                            // The interval is in milliseconds since the last splash ad. For
                            // example, if the last ad was 10 minutes ago, interval is 600000. With
                            // getSplashAdInterval at 900000, no ad is started.
                            long interval = (new Date()).getTime() - settings.getSplashAdLast();
                            if (capi.isSplashAdActive() && interval > capi.getSplashAdInterval()) {
                                Intent intent = new Intent(activity, SplashAdActivity.class);
                                activity.startActivity(intent);
                            }
                        }
                        
                        // CSS Auto Refresh
                        if (settings.isRemoteCssActivated() && settings.isCSSAutoRefreshEnabled() && !settings.isCSSAutoRefreshRestart()) {
                            flexibleUiHandler.diagnosticsAutoRefresh();
                        }
                    }
                }
                else {
                    // Any state other than START and IN_FOREGROUND lands here, including STOP from
                    // onFinishing, whose null activity is not used in this branch.
                    final SettingsManager settings = SettingsManager.getInstance();
                    stopLocationUpdateForVervePageViewHandler();
                    // CSS Auto Refresh
                    if (settings.isRemoteCssActivated() && settings.isCSSAutoRefreshEnabled()) {
                        flexibleUiHandler.stopDiagnosticsAutoRefresh();
                    }
                    settings.setCSSAutoRefreshRestart(false);
                }
            }
        }
    }
    
    /**
     * Moves the app to STOP, which stops the location timer and the CSS auto refresh.
     */
    public void onFinishing() {
        Logger.logDebug("Root activity is finishing!");
        setAppState(AppState.STOP, null);
    }
    
    public void takeOffUAirship() {
        if (VervePushUtils.isUAPushConfigValid()) {
            VervePushUtils.setUAComponentsEnabled(this, true); // enabling UA
            String ua_gcm_id = VerveAppConfig.getString("ua_gcm_id", null);
            String ua_key = VerveAppConfig.getString("ua_key", null);
            String ua_secret = VerveAppConfig.getString("ua_secret", null);
            String ua_key_dev = VerveAppConfig.getString("ua_key_dev", null);
            String ua_secret_dev = VerveAppConfig.getString("ua_secret_dev", null);

            AirshipConfigOptions options = new AirshipConfigOptions();
            // Production keys are used only when both key and secret are present. Otherwise the
            // development pair is used, even if it is null.
            if (ua_key != null && ua_secret != null) {
                options.inProduction = true;
                options.productionAppKey = ua_key;
                options.productionAppSecret = ua_secret;
            }
            else {
                options.inProduction = false;
                options.developmentAppKey = ua_key_dev;
                options.developmentAppSecret = ua_secret_dev;
            }
            options.gcmSender = ua_gcm_id;
            options.autoLaunchApplication = false;

            Log.i("VervePush", "Urban Airship take-off inProduction:" + options.inProduction + " - key:" + ua_key + ", gcm_id:" + ua_gcm_id);
            // The callback runs after take-off completes. It installs the notification factory,
            // notifies and drops any waiting listener, and then sets the success flag.
            UAirship.takeOff(this, options, new UAirship.OnReadyCallback() {
                @Override
                public void onAirshipReady(UAirship airship) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        DefaultNotificationFactory defaultNotificationFactory =
                                new DefaultNotificationFactory(VerveApplication.this.getApplicationContext());
                        // Lollipop-specific push icon
                        int pushIconId = getResources().getIdentifier("lollipop_push_icon", "drawable", getPackageName());
                        if (pushIconId == 0)
                            pushIconId = R.drawable.icon;
                        defaultNotificationFactory.setSmallIconId(pushIconId);
                        // Applying transparent notification color
                        defaultNotificationFactory.setColor(Color.TRANSPARENT);
                        airship.getPushManager().setNotificationFactory(defaultNotificationFactory);
                    }
                    
                    if (takeOffListener != null) {
                        takeOffListener.takeOffSuccess();
                        takeOffListener = null;
                    }
                    uaTakeOffSuccess = true;
                }
            });
        }
        else {
            VervePushUtils.setUAComponentsEnabled(this, false); // disabling UA
            Log.i("VervePush", "Urban Airship take-off not possible - key, secret or gcm id is null");
        }
    }
    
    /**
     * If take-off has not succeeded yet, the given listener replaces any earlier one and is called
     * when take-off completes. Either way, the current success flag is returned.
     */
    public boolean isUAirshipTakeOffSuccess(UrbanAirshipTakeOffListener takeOffListener) {
        if (!uaTakeOffSuccess)
            this.takeOffListener = takeOffListener;
        
        return uaTakeOffSuccess;
    }
    
    /**
     * A non-null location from the ad API is stored, passed to capi and marks a weather refresh as
     * needed. The return value is always the stored location, which is the last known one when the
     * ad API returns null.
     */
    public Location getLastLocation() {
        Location location = capi.getAdApi().getLocation();
        if (location != null) {
            SettingsManager.getInstance().setLastLocation(location);
            capi.setLocation(location);
            isWsiWeatherRefreshNeeded = true;
        }
        return SettingsManager.getInstance().getLastLocation();
    }
    
    /**
     * 15 × 60 × 1000 = 900000 ms, the delay between location reads while in the foreground.
     */
    private static final long LOCATION_MIN_TIME = 15 * 60 * 1000;

    private Handler locationPageViewHandler;
    
    private LocationPageViewRunnable locationPageViewRunnable;
    

    private void startLocationUpdateForVervePageViewHandler() {
        getLastLocation();
        startPeriodicalRequest();
    }
    
    /**
     * Cancelling first keeps at most one pending runnable. new Handler() binds to the calling
     * thread's looper, so this must run on a thread that has one.
     */
    private void startPeriodicalRequest() {
        cancelLocationPageViewHandlers();
        locationPageViewHandler = new Handler();
        locationPageViewRunnable = new LocationPageViewRunnable();
        
        locationPageViewHandler.postDelayed(locationPageViewRunnable, LOCATION_MIN_TIME);
    }

    private void stopLocationUpdateForVervePageViewHandler() {
        cancelLocationPageViewHandlers();
    }

    /**
     * Both the flag and removeCallbacks are used. removeCallbacks drops a queued run, and the flag
     * stops a run that was already dequeued.
     */
    private void cancelLocationPageViewHandlers() {
        if (locationPageViewHandler != null) {
            if (locationPageViewRunnable != null) {
                locationPageViewRunnable.cancel();
                locationPageViewHandler.removeCallbacks(locationPageViewRunnable);
                locationPageViewRunnable = null;
            }
            locationPageViewHandler = null;
        }
    }
    
    private class LocationPageViewRunnable implements Runnable {
        /**
         * volatile so that a cancel() call from another thread is seen by run().
         */
        private volatile boolean running = true;
        @Override
        public void run() {
            // A run that was already dequeued when cancel() was called does nothing. Otherwise it
            // reads the location and replaces itself with a new handler and runnable 15 minutes later.
            if (running) {
                startLocationUpdateForVervePageViewHandler();
            }
        }
        public void cancel() {
            running = false;
        }
    }
    
    /**
     * Set to true by getLastLocation when the ad API returns a location. Nothing shown here resets
     * it.
     */
    boolean isWsiWeatherRefreshNeeded;
    
    public boolean isWsiWeatherRefreshNeeded() {
        return isWsiWeatherRefreshNeeded;
    }
    
    public FlexibleUiHandler getFlexibleUiHandler() {
        // Lazily creates the handler when onCreate did not, for example in a secondary process.
        // CSS mode is chosen from the category layout setting.
        if (flexibleUiHandler != null)
            return flexibleUiHandler;
        else {
            flexibleUiHandler = new FlexibleUiHandler(getApplicationContext(), SettingsManager.getInstance().getCategoryLayoutMode() == SettingsManager.CategoryLayoutMode.CSS);
            return flexibleUiHandler;
        }
    }
}
