/*
 * Reads and writes user and app state in a private SharedPreferences file named settings, through
 * a lazily created singleton that fetches the preferences on every call. Some getters fall back to
 * VerveAppConfig values when nothing is stored, so a stored value takes precedence over the
 * configured default. Locations are kept as raw double bits in long entries, and seen flags as
 * string sets of item external ids. Writes use apply, which queues the disk write while later
 * reads already see the new value.
 */
package com.alnovan.droid.timesfree.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.vervewireless.capi.ContentItem;
import com.alnovan.droid.timesfree.v2.VerveAppConfig;
import com.alnovan.droid.timesfree.v2.VerveApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * App settings kept in the application's shared preferences.
 */
public class SettingsManager {

    /**
     * Persisted by its string value rather than its enum name.
     */
    public enum CategoryLayoutMode {
        DEFAULT("default"), CSS("css");

        private final String value;

        CategoryLayoutMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private static final String PREFS_NAME = "settings";
    private static final String KEY_CATEGORY_LAYOUT_MODE = "category_layout_mode";
    private static final String KEY_SPLASH_AD_LAST = "splash_ad_last";
    private static final String KEY_REMOTE_CSS_ACTIVATED = "remote_css_activated";
    private static final String KEY_CSS_AUTO_REFRESH_ENABLED = "css_auto_refresh_enabled";
    private static final String KEY_CSS_AUTO_REFRESH_RESTART = "css_auto_refresh_restart";
    private static final String KEY_LOCATION_PROVIDER = "last_location_provider";
    private static final String KEY_LOCATION_LATITUDE = "last_location_latitude";
    private static final String KEY_LOCATION_LONGITUDE = "last_location_longitude";
    private static final String KEY_LOCATION_TIME = "last_location_time";
    private static final String KEY_SAVED_NEWS_LAST_CHANGE = "saved_news_last_change";
    private static final String KEY_SAVED_VIDEOS_LAST_CHANGE = "saved_videos_last_change";
    private static final String KEY_SEEN_IN_LIST = "seen_in_list";
    private static final String KEY_SEEN = "seen";
    private static final String KEY_PUSH_ENABLED = "push_enabled";

    private static SettingsManager instance;

    public static synchronized SettingsManager getInstance() {
        if (instance == null)
            instance = new SettingsManager();
        return instance;
    }

    private SharedPreferences prefs() {
        return VerveApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public CategoryLayoutMode getCategoryLayoutMode() {
        // Takes the stored preference first, then the configured category_layout_mode, then the
        // default.
        String value = prefs().getString(KEY_CATEGORY_LAYOUT_MODE,
                VerveAppConfig.getString(KEY_CATEGORY_LAYOUT_MODE, CategoryLayoutMode.DEFAULT.getValue()));
        // Anything other than exactly "css", for example "CSS" or a typo, maps to DEFAULT.
        return CategoryLayoutMode.CSS.getValue().equals(value) ? CategoryLayoutMode.CSS : CategoryLayoutMode.DEFAULT;
    }

    public long getSplashAdLast() {
        // Returns 0 until a time is stored.
        return prefs().getLong(KEY_SPLASH_AD_LAST, 0);
    }

    public void setSplashAdLast(long time) {
        prefs().edit().putLong(KEY_SPLASH_AD_LAST, time).apply();
    }

    public boolean isRemoteCssActivated() {
        // A stored flag overrides the configured default.
        return prefs().getBoolean(KEY_REMOTE_CSS_ACTIVATED, configured(KEY_REMOTE_CSS_ACTIVATED));
    }

    public boolean isCSSAutoRefreshEnabled() {
        return prefs().getBoolean(KEY_CSS_AUTO_REFRESH_ENABLED, configured(KEY_CSS_AUTO_REFRESH_ENABLED));
    }

    private static boolean configured(String key) {
        // Boolean.parseBoolean gives true only for "true" in any letter case; a missing config
        // entry defaults to false.
        return Boolean.parseBoolean(VerveAppConfig.getString(key, "false"));
    }

    public boolean isCSSAutoRefreshRestart() {
        // There is no config fallback here, so this reads false until it is set.
        return prefs().getBoolean(KEY_CSS_AUTO_REFRESH_RESTART, false);
    }

    public void setCSSAutoRefreshRestart(boolean restart) {
        prefs().edit().putBoolean(KEY_CSS_AUTO_REFRESH_RESTART, restart).apply();
    }

    public Location getLastLocation() {
        SharedPreferences prefs = prefs();
        // The presence of a latitude decides whether a location was saved; a missing longitude or
        // time then reads as 0 bits, which is 0.0, and 0.
        if (!prefs.contains(KEY_LOCATION_LATITUDE))
            return null;
        Location location = new Location(prefs.getString(KEY_LOCATION_PROVIDER, null));
        // Written with doubleToRawLongBits and read back with longBitsToDouble, so the double
        // round-trips exactly, since SharedPreferences has no double type.
        location.setLatitude(Double.longBitsToDouble(prefs.getLong(KEY_LOCATION_LATITUDE, 0)));
        location.setLongitude(Double.longBitsToDouble(prefs.getLong(KEY_LOCATION_LONGITUDE, 0)));
        location.setTime(prefs.getLong(KEY_LOCATION_TIME, 0));
        return location;
    }

    public void setLastLocation(Location location) {
        // All four entries go in one edit, so readers see either the old location or the new one.
        prefs().edit()
                .putString(KEY_LOCATION_PROVIDER, location.getProvider())
                .putLong(KEY_LOCATION_LATITUDE, Double.doubleToRawLongBits(location.getLatitude()))
                .putLong(KEY_LOCATION_LONGITUDE, Double.doubleToRawLongBits(location.getLongitude()))
                .putLong(KEY_LOCATION_TIME, location.getTime())
                .apply();
    }

    public long getSavedNewsLastChange() {
        return prefs().getLong(KEY_SAVED_NEWS_LAST_CHANGE, 0);
    }

    /**
     * Set by ContentApiManager.saveStory when a story is saved.
     */
    public void setSavedNewsLastChange(long time) {
        prefs().edit().putLong(KEY_SAVED_NEWS_LAST_CHANGE, time).apply();
    }

    public long getSavedVideosLastChange() {
        return prefs().getLong(KEY_SAVED_VIDEOS_LAST_CHANGE, 0);
    }

    public void setSavedVideosLastChange(long time) {
        prefs().edit().putLong(KEY_SAVED_VIDEOS_LAST_CHANGE, time).apply();
    }

    public boolean isContentItemMarkedAsSeenInList(ContentItem item) {
        return isMarked(KEY_SEEN_IN_LIST, item);
    }

    public void markContentItemAsSeenInList(ContentItem item) {
        mark(KEY_SEEN_IN_LIST, item);
    }

    public boolean isContentItemMarkedAsSeen(ContentItem item) {
        return isMarked(KEY_SEEN, item);
    }

    public void markContentItemAsSeen(ContentItem item) {
        mark(KEY_SEEN, item);
    }

    private boolean isMarked(String key, ContentItem item) {
        // An unknown key reads as an empty set, so unmarked items return false.
        return prefs().getStringSet(key, new HashSet<String>()).contains(item.getExternalId());
    }

    private void mark(String key, ContentItem item) {
        SharedPreferences prefs = prefs();
        // The returned set must not be changed in place, so a copy is stored.
        Set<String> ids = new HashSet<>(prefs.getStringSet(key, new HashSet<String>()));
        // An id already present leaves the set unchanged; the set grows by one id per newly marked
        // item, and nothing in this class removes ids.
        ids.add(item.getExternalId());
        prefs.edit().putStringSet(key, ids).apply();
    }

    public boolean isPushEnabled() {
        // Push is on unless false was stored, and nothing in this class writes this key.
        return prefs().getBoolean(KEY_PUSH_ENABLED, true);
    }
}
