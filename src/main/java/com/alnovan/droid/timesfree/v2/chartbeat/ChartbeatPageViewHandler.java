/*
 * Reports article page views to the Chartbeat tracker using content from the Verve API. init must
 * supply the Application and Verve instance first. Each reportPageview then calls
 * ensureConfiguration, which starts the tracker once user preferences exist, Chartbeat is active
 * and an account ID is set. reset stops the tracker and clears the flag, so the next page view
 * starts it again. Every other report method does nothing.
 */
package com.alnovan.droid.timesfree.v2.chartbeat;

import android.app.Application;
import android.text.TextUtils;

import com.chartbeat.androidsdk.Tracker;
import com.vervewireless.capi.ContentItem;
import com.vervewireless.capi.DisplayBlock;
import com.vervewireless.capi.MediaItem;
import com.vervewireless.capi.Verve;
import com.alnovan.droid.timesfree.common.Logger;
import com.alnovan.droid.timesfree.managers.PageviewHandler;
import com.alnovan.droid.timesfree.managers.SettingsManager;
import com.alnovan.droid.timesfree.v2.VerveUtils;

public class ChartbeatPageViewHandler implements PageviewHandler
{
    /**
     * Set only by init. ensureConfiguration dereferences it, so init must run before any page view
     * is reported.
     */
    protected Verve api;
    protected Application app;
    /**
     * True between configure and reset, which keeps the tracker from being started more than once.
     */
    private boolean isConfigured;

    public ChartbeatPageViewHandler() {}

    public void init(Application app, Verve api)
    {
        this.app = app;
        this.api = api;
    }

    /**
     * Returns false without configuring while user preferences are unavailable. Otherwise it
     * starts the tracker the first time Chartbeat is active with a non-empty account ID, then
     * reports whether it is running. While Chartbeat stays inactive the result stays false, and
     * every page view only logs a warning.
     */
    protected boolean ensureConfiguration()
    {
        if (this.api.getUserPreferences() == null) {
            return false;
        }

        if (!this.isConfigured && VerveUtils.isChartbeatActive() && !TextUtils.isEmpty(VerveUtils.getChartbeatAccountID())) {
            this.configure();
        }

        return this.isConfigured;
    }

    protected void configure()
    {
        // Account ID, domain and context are read from VerveUtils at this moment, so later setting
        // changes take effect only after reset and a new start.
        Tracker.startTrackerWithAccountId(VerveUtils.getChartbeatAccountID(), VerveUtils.getChartbeatDomain(), this.app);
        this.isConfigured = true;
    }

    public void reset()
    {
        // Clearing the flag lets the next ensureConfiguration call start the tracker again.
        this.isConfigured = false;
        Tracker.stopTracker();
    }

    public void setHierarchy(DisplayBlock hierarchy) {}

    public void reportCustomPageview(String guid, Integer displayBlockId, Integer partnerModuleId) {}

    public void reportSplashAdRequest() {}

    public void reportInterstitialAdRequest(boolean inMediaViewer) {}

    public void reportMenuOpen() {}

    public void reportLiveStreamingTapped() {}

    public void reportWeatherIconTapped() {}

    /**
     * Only displayBlock and contentItem are used, and both must be non-null or nothing is sent.
     * onSwipe, visibleBrakingBlock and categorylayout are ignored here.
     */
    public void reportPageview(DisplayBlock displayBlock, ContentItem contentItem, boolean onSwipe, DisplayBlock visibleBrakingBlock, SettingsManager.CategoryLayoutMode categorylayout)
    {
        if (!this.ensureConfiguration()) {
            Logger.logWarning("Chartbeat not configured, page reporting disabled");
        } else if (displayBlock != null && contentItem != null) {
            String prefix = VerveUtils.getPrefix();
            String suffix = VerveUtils.getSuffix();
            int truncateValue = VerveUtils.getMaxTitleLength();
            String title = contentItem.getTitle();
            // Shorten the title so that prefix + title + suffix fits the configured maximum
            if (truncateValue >= 0 && truncateValue > suffix.length() + prefix.length()) {
                // Example: with a 3-character prefix, a 4-character suffix and a limit of 20, the
                // title keeps 13 characters, so a 30-character title is cut and a 10-character one
                // stays whole. A negative limit, or one not above the prefix and suffix lengths
                // combined, leaves the title uncut.
                int maxTitleLength = truncateValue - (prefix.length() + suffix.length());
                title = title.substring(0, Math.min(maxTitleLength, title.length()));
            }

            // The capacity is the exact final length, so the builder never has to grow.
            StringBuilder sb = new StringBuilder(prefix.length() + title.length() + suffix.length());
            sb.append(prefix).append(title).append(suffix);
            title = sb.toString();
            // The content's external ID is the view identifier. Sections are set after the view is
            // tracked, with the display block's name as the only section.
            Tracker.trackView(contentItem.getExternalId(), title);
            Tracker.setSections(displayBlock.getName());
            String author = contentItem.getCreator();
            if (!TextUtils.isEmpty(author)) {
                // Strips a leading "By" or "by" word and its spaces from the byline. Null or
                // empty creators skip setAuthors.
                author = author.trim().replaceAll("^(?:B|b)y\\s+", "");
                Tracker.setAuthors(author);
            }

        }
    }

    public void reportMediaThumbsView(DisplayBlock displayBlock, ContentItem contentItem) {}

    public void reportMediaView(DisplayBlock displayBlock, ContentItem contentItem, MediaItem mediaItem, boolean isStoryMedia, int swipePosition, boolean onSwipe) {}

    public void reportVideoPlay(String videoUrl, DisplayBlock displayBlock, ContentItem contentItem, MediaItem mediaItem, boolean isStoryMedia, int swipePosition, PageviewHandler.VideoAction action) {}

    public void reportShare(DisplayBlock displayBlock, ContentItem contentItem, String shareType) {}

    public void reportComment(DisplayBlock displayBlock, ContentItem contentItem) {}

    public void reportSaveStory(DisplayBlock displayBlock, ContentItem contentItem) {}

    public void reportSaveVideo(DisplayBlock displayBlock, ContentItem contentItem, int swipePosition) {}

    public void reportSavePhoto(DisplayBlock displayBlock, ContentItem contentItem, MediaItem mediaItem, int swipePosition) {}

    public void reportStaticLink(DisplayBlock displayBlock, ContentItem contentItem, String staticLinkUrl, DisplayBlock visibleBrakingBlock) {}

    public void reportTappingBreakingNewsBar(DisplayBlock displayBlock, ContentItem contentItem) {}

    public void reportTappingPushNotification() {}
}
