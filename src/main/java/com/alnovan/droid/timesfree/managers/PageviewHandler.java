/*
 * Callback contract for reporter classes that ContentApiManager builds by reflection, so each
 * implementation needs a public no-argument constructor. That manager initialises each one with
 * the application and Verve client, passes the hierarchy after each successful load, and then
 * forwards user events such as page views, saves and video plays.
 */
package com.alnovan.droid.timesfree.managers;

import android.app.Application;

import com.vervewireless.capi.ContentItem;
import com.vervewireless.capi.DisplayBlock;
import com.vervewireless.capi.MediaItem;
import com.vervewireless.capi.Verve;

public interface PageviewHandler {

    /**
     * The kind of playback event passed with reportVideoPlay.
     */
    enum VideoAction {
        VIDEO_START, PREROLL_AD_START
    }

    /**
     * Called once per implementation class, even when the one instance serves both the page view
     * and video play lists.
     */
    void init(Application app, Verve api);

    void reset();

    /**
     * Receives the root block after every successful hierarchy load, so it may be called
     * repeatedly.
     */
    void setHierarchy(DisplayBlock rootBlock);

    void reportCustomPageview(String centerBlockXmlUrl, Integer centerBlockId, Integer partnerModuleId);

    void reportPageview(DisplayBlock displayBlock, ContentItem contentItem, boolean onSwipe,
            DisplayBlock visibleBreakingBlock, SettingsManager.CategoryLayoutMode categorylayout);

    void reportMediaThumbsView(DisplayBlock displayBlock, ContentItem contentItem);

    void reportMediaView(DisplayBlock displayBlock, ContentItem contentItem, MediaItem mediaItem,
            boolean isStoryMedia, int position, boolean onSwipe);

    void reportVideoPlay(String videoUrl, DisplayBlock displayBlock, ContentItem contentItem, MediaItem mediaItem,
            boolean isStoryMedia, int position, VideoAction videoAction);

    void reportShare(DisplayBlock displayBlock, ContentItem contentItem, String type);

    void reportComment(DisplayBlock displayBlock, ContentItem contentItem);

    void reportSaveStory(DisplayBlock displayBlock, ContentItem contentItem);

    void reportSaveVideo(DisplayBlock displayBlock, ContentItem contentItem, int position);

    void reportSavePhoto(DisplayBlock displayBlock, ContentItem contentItem, MediaItem mediaItem, int position);

    void reportStaticLink(DisplayBlock displayBlock, ContentItem contentItem, String staticLink,
            DisplayBlock visibleBreakingBlock);

    void reportTappingBreakingNewsBar(DisplayBlock breakingNewsDisplayBlock, ContentItem breakingNewsContentItem);

    void reportTappingPushNotification();

    void reportSplashAdRequest();

    void reportInterstitialAdRequest(boolean requestFromMediaViewer);

    void reportMenuOpen();

    void reportLiveStreamingTapped();

    void reportWeatherIconTapped();
}
