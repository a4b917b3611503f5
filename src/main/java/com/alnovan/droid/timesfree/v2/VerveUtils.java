/*
 * Static helpers shared by the screens: screen size and density arithmetic, thumbnail URL
 * building, connectivity checks and dialogs, web view settings, and typed reads of the user
 * preferences. Each preference getter goes through prefs() and one of the three typed readers.
 * Those readers return the caller's default while CAPI has no preferences, so every getter gives
 * its default before loading. Breaking-news style, analytics settings and refresh intervals are
 * all read this way.
 */
package com.alnovan.droid.timesfree.v2;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.vervewireless.capi.ContentItem;
import com.vervewireless.capi.DisplayBlock;
import com.vervewireless.capi.MediaItem;
import com.vervewireless.capi.UserPreferences;
import com.vervewireless.capi.VerveError;
import com.alnovan.droid.timesfree.R;
import com.alnovan.droid.timesfree.common.Logger;

/**
 * Static helpers. Values from the user preferences fall back to their defaults while the
 * preferences are not loaded.
 */
public class VerveUtils {

    public enum BreakingNewsDisplayOrientation {
        HORIZONTAL, VERTICAL
    }

    public enum BreakingNewsDisplayType {
        STACKED, TICKER
    }

    /**
     * These are used when the preferences give no refresh time. Both are in minutes and are
     * converted by getContentRefreshTimeMs.
     */
    private static final int DEFAULT_CONTENT_REFRESH_MINUTES = 5;
    private static final int DEFAULT_HOMEPAGE_REFRESH_MINUTES = 5;

    /**
     * This is null until CAPI has loaded the user preferences, and every typed reader below checks
     * for that.
     */
    private static UserPreferences prefs() {
        return VerveApplication.getInstance().getCAPI().getUserPreferences();
    }

    private static boolean getBoolean(String key, boolean def) {
        UserPreferences prefs = prefs();
        return prefs != null ? prefs.getBoolean(key, def) : def;
    }

    private static String getString(String key, String def) {
        UserPreferences prefs = prefs();
        return prefs != null ? prefs.getString(key, def) : def;
    }

    private static int getInt(String key, int def) {
        UserPreferences prefs = prefs();
        return prefs != null ? prefs.getInt(key, def) : def;
    }

    public static boolean isTablet() {
        // Uses the smallest width in dp, so rotation does not change the answer: a 411 dp phone
        // stays false in landscape, and a 600 dp device is true either way.
        return VerveApplication.getInstance().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int pixFromDip(int dip, Context context) {
        // Rounds to the nearest pixel: 10 dip at density 1.5 gives 15, and 3 dip at density 1.5
        // gives 4.5, which rounds to 5.
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static MediaItem getMediaItemWithThumbUrl(ContentItem item) {
        // Returns the first media item with a non-empty thumbnail URL, or null when no item has
        // one or the list is empty.
        for (MediaItem media : item.getMediaItems()) {
            if (!TextUtils.isEmpty(media.getThumbUrl()))
                return media;
        }
        return null;
    }

    /**
     * Asks the server for a scaled thumbnail. A width of 0 leaves the width to the server.
     */
    public static String getThumbUrl(MediaItem mediaItem, int width, int height, boolean crop) {
        String url = mediaItem.getThumbUrl();
        if (url == null)
            return null;
        // Example: thumb URL img.jpg with width 200, height 100 and crop true gives
        // img.jpg?w=200&h=100&crop=true. A URL that already has a query gets & instead of ?, and
        // width 0 leaves out the w parameter.
        StringBuilder sb = new StringBuilder(url);
        sb.append(url.contains("?") ? '&' : '?');
        if (width > 0)
            sb.append("w=").append(width).append('&');
        sb.append("h=").append(height).append("&crop=").append(crop);
        return sb.toString();
    }

    public static boolean useWideScreenThumbnails() {
        return getBoolean("wide_screen_thumbnails", false);
    }

    public static boolean checkForNetworkConnectivity(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which counts as not connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showDialogOK(String title, String message, Context context) {
        // The OK button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static String getErrorString(VerveError error, Context context) {
        // Only a parse error gets its own message; every other error type is reported as a network
        // error.
        return context.getString(error.getType() == VerveError.Type.PARSE ?
                R.string.utils_error_parse : R.string.utils_error_network);
    }

    public static BreakingNewsDisplayType getBreakingNewsDisplayType() {
        // Only the exact lower-case value ticker selects TICKER; a missing preference or any other
        // value gives STACKED.
        return "ticker".equals(getString("breaking_news_type", "stacked")) ?
                BreakingNewsDisplayType.TICKER : BreakingNewsDisplayType.STACKED;
    }

    public static BreakingNewsDisplayOrientation getBreakingNewsDisplayStyle() {
        // The same rule applies here: only vertical gives VERTICAL, and anything else gives
        // HORIZONTAL.
        return "vertical".equals(getString("breaking_news_style", "horizontal")) ?
                BreakingNewsDisplayOrientation.VERTICAL : BreakingNewsDisplayOrientation.HORIZONTAL;
    }

    public static boolean breakingNewsAllowClose() {
        return getBoolean("breaking_news_allow_close", true);
    }

    /**
     * Perceived brightness below one half counts as dark.
     */
    public static boolean isColorDark(int color) {
        // Weighted sum of the three channels scaled to 0..1, with alpha ignored. Pure red gives
        // 0.299 and is dark, pure green gives 0.587 and is light, and a grey of 128 gives about
        // 0.502 and is just light.
        double brightness = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return brightness < 0.5;
    }

    public static boolean isFlurryActive() {
        return getBoolean("flurry_active", false);
    }

    public static String getFlurryAPIKey() {
        return getString("flurry_api_key", null);
    }

    public static boolean isFlurryLoggingEnabled() {
        return getBoolean("flurry_logging", false);
    }

    public static int getFlurryLogLevel() {
        return getInt("flurry_log_level", Log.WARN);
    }

    public static boolean isChartbeatActive() {
        return getBoolean("chartbeat_active", false);
    }

    public static String getChartbeatAccountID() {
        return getString("chartbeat_account_id", null);
    }

    public static String getChartbeatDomain() {
        return getString("chartbeat_domain", null);
    }

    public static String getPrefix() {
        return getString("chartbeat_title_prefix", "");
    }

    public static String getSuffix() {
        return getString("chartbeat_title_suffix", "");
    }

    public static int getMaxTitleLength() {
        // Callers get -1 while no preference is set.
        return getInt("chartbeat_title_max_length", -1);
    }

    public static String getSection() {
        return getString("chartbeat_section", null);
    }

    public static String getProducer() {
        return getString("chartbeat_producer", null);
    }

    public static long getContentRefreshTimeMs(String blockName, boolean isHomepage) {
        // Homepage blocks and other blocks read separate preference keys, and both default to 5
        // minutes.
        int minutes = isHomepage ? getInt("homepage_refresh_time", DEFAULT_HOMEPAGE_REFRESH_MINUTES)
                : getInt("content_refresh_time", DEFAULT_CONTENT_REFRESH_MINUTES);
        Logger.logDebug("Refresh time for " + blockName + (isHomepage ? " (homepage)" : "") + ": " + minutes + " min");
        // The long literal makes the last multiplication long: 5 minutes gives 5 * 60 = 300, then
        // 300 * 1000L = 300000 ms.
        return minutes * 60 * 1000L;
    }

    /**
     * Without a block, an item whose first media item is a video counts as a video item.
     */
    public static boolean isItemFromVideoBlock(ContentItem contentItem, DisplayBlock displayBlock) {
        // When a block is given, it alone decides: its type is matched case-insensitively, so
        // VideoGallery counts. Without a block, only the first media item's type is checked, e.g.
        // video/mp4. A null item, no media or a null type all give false.
        if (displayBlock != null)
            return displayBlock.getType().toLowerCase().contains("video");
        return contentItem != null && !contentItem.getMediaItems().isEmpty()
                && contentItem.getMediaItems().get(0).getMediaType() != null
                && contentItem.getMediaItems().get(0).getMediaType().startsWith("video");
    }

    public static void handleLollipopWebViewChanges(WebView webView) {
        // The mixed content and third-party cookie settings exist only from API 21, so older
        // versions are left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
    }
}
