/*
 * Sends analytics events to Flurry for screen views, searches, video plays, shares, saves, taps
 * and ad requests through the PageviewHandler methods. Every public report method first calls
 * ensureConfiguration, which initializes FlurryAgent lazily and logs a Launch event; while it
 * returns false the method logs a warning and returns. Report methods build a slash-separated page
 * name from the display block tree cached by setHierarchy, the content item title and a media
 * caption or position. They hand that name to reportPageEvent, reportActionEvent or
 * reportShareEvent, which add orientation and optional parameters and call FlurryAgent.logEvent.
 * init must run before any report.
 */
package com.alnovan.droid.timesfree.v2.flurry;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.vervewireless.capi.ContentItem;
import com.vervewireless.capi.DisplayBlock;
import com.vervewireless.capi.MediaItem;
import com.vervewireless.capi.PartnerModules;
import com.vervewireless.capi.Verve;
import com.alnovan.droid.timesfree.common.Logger;
import com.alnovan.droid.timesfree.managers.PageviewHandler;
import com.alnovan.droid.timesfree.managers.SettingsManager;
import com.alnovan.droid.timesfree.v2.VerveApplication;
import com.alnovan.droid.timesfree.v2.VerveUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is in charge of reporting new views with Flurry according to 
 * capi events
 * 
 */
public class FlurryPageViewHandler implements PageviewHandler {
	/**
	 * Values sent as the event_category parameter; toString returns the lowercase string rather
	 * than the constant name, so EVENT_CATEGORY_UI_ACTION is sent as "ui_action".
	 */
	public enum EventCategory {
		EVENT_CATEGORY_UI_ACTION("ui_action"),
		EVENT_CATEGORY_VIDEO("video"),
		EVENT_CATEGORY_ADS("ads");
		
		private EventCategory(String s) {
			stringValue = s;
		}
		
		public String toString() {
			return stringValue;
		}
		
		private String stringValue;
	}

	/**
	 * Event names logged to Flurry; toString returns the display string, so MENU_OPEN is logged as
	 * "Menu Open". SCREEN_VIEW is also used in place of the given action whenever reportPageEvent
	 * or reportActionEvent receives a non-empty page URL.
	 */
	public static enum Action {
		LAUNCH("Launch"),
		SCREEN_VIEW("Screen View"),
		SEARCH("Search"),
		PLAY("Video play"),
		PREROLL("Preroll"),
		SHARE_VIDEO("Share Video"),
		SHARE_STORY("Share Story"),
		COMMENT_SCREEN("Comment Screen"),
		SAVE_STORY("Save Story"),
		SAVE_VIDEO("Save Video"),
		SAVE_PHOTO("Save Photo"),
		BREAKING_NEWS_TAP("Breaking News Ticker Tap"),
		PUSH_NOTIFY_TAP("Push Notification Tap"),
		MENU_OPEN("Menu Open"),
		SPLASH_AD_REQUEST("Splash Ad Request"),
		LIVE_STREAMING_TAP("Live Streaming Button Tap"),
		MEDIA_VIEWER_INTERSTITIAL_AD_REQUEST("Media Viewer Interstitial Ad Request"),
		INTERSTITIAL_AD_REQUEST("Interstitial Ad Request"),
		WEATHER_ICON_TAP("Weather Button Tap");
		
		private Action(String s) {
			stringValue = s;
		}
		
		public String toString() {
			return stringValue;
		}
		
		private String stringValue;
	}
	
	/**
	 * Set by init; used to initialize Flurry, to read orientation and system services, and cast to
	 * VerveApplication when a search is reported, so search reports need it to be that type.
	 */
	private Application app;
	/**
	 * Only used to check that user preferences exist before Flurry is configured.
	 */
	private Verve api;
	/**
	 * Every block of the tree given to setHierarchy, keyed by id; getParentBlockName walks parent
	 * ids through it. Until setHierarchy runs it is empty and page names carry no parent path.
	 */
	private Map<Integer, DisplayBlock> displayBlocks = new HashMap<Integer, DisplayBlock>();
	/**
	 * True from configure until reset; ensureConfiguration checks it so FlurryAgent.init and the
	 * Launch event happen once per configuration.
	 */
	private boolean isConfigured;
	
	
	/**
	 * Only stores the references; Flurry is configured on the first report instead. Reporting
	 * before init throws NullPointerException when ensureConfiguration reads user preferences.
	 */
	@Override
	public void init(Application app, Verve api) {
		this.app = app;
		this.api = api;
	}

	/**
	 * Returns false while user preferences are null, without configuring. Otherwise it configures
	 * once, when not yet configured, Flurry is active and the API key is non-empty; if Flurry is
	 * inactive or the key is empty the flag stays false, each report is skipped and the check
	 * repeats on every call.
	 */
	private boolean ensureConfiguration() {
		if (api.getUserPreferences() == null)
			return false;
		
		if (!isConfigured && VerveUtils.isFlurryActive() &&
				!TextUtils.isEmpty(VerveUtils.getFlurryAPIKey())) 
			configure();
		
		return isConfigured;
	}
	
	/**
	 * Logs share events under the given action name, never switching to Screen View. Orientation
	 * is always sent and every other parameter only when non-null, with type sent as service and
	 * blockName as category.
	 */
	private void reportShareEvent(Action action, EventCategory eventCategory, String type, String blockName, String externalId, String title, String link, boolean startSession) {		
		Map<String, String> params = new HashMap<String, String>();
		params.put("orientation", getOrientation());
		
		if (type != null)
			params.put("service", type);
		
		if (blockName != null)
			params.put("category", blockName);
		
		if (eventCategory != null)
			params.put("event_category", eventCategory.toString());
		
		if (externalId != null)
			params.put("external_id", externalId);
		
		if (title != null)
			params.put("title", title);
		
		if (link != null)
			params.put("url", link);
		
		FlurryAgent.logEvent(action.toString(), params, startSession);
	}
	
	/**
	 * Logs a page event with article_detail always present as "true" or "false", then calls
	 * FlurryAgent.onPageView. Every caller here passes SCREEN_VIEW, so an empty page name still
	 * logs the same event name.
	 */
	private void reportPageEvent(Action action, String externalId, String pageURL, String blockName, String title, SettingsManager.CategoryLayoutMode categorylayout, String link, boolean articleDetail, boolean startSession) {		
		// A non-empty page URL is always logged as a screen view
		Map<String, String> params = new HashMap<String, String>();
		boolean screenView = !TextUtils.isEmpty(pageURL);
		
		params.put("orientation", getOrientation());
		
		if (externalId != null)
			params.put("external_id", externalId);
		
		if (pageURL != null) 
			params.put("pageurl", pageURL);
		
		if (blockName != null)
			params.put("category", blockName);
		
		if (title != null)
			params.put("title", title);
		
		if (categorylayout != null)
		    params.put("category_layout", categorylayout.getValue());
		
		params.put("article_detail", String.valueOf(articleDetail));
		
		if (link != null)
			params.put("url", link);
		
		FlurryAgent.logEvent(screenView ? Action.SCREEN_VIEW.toString() : action.toString(), params, startSession);
		FlurryAgent.onPageView();
	}
	
	/**
	 * Logs an action with orientation plus optional event_category and pageurl. Example:
	 * reportComment for a top-level block named "News" with no item passes "News", so the event is
	 * named Screen View with pageurl "News"; reportMenuOpen passes null and keeps "Menu Open".
	 * Every caller in this class passes a null categorylayout.
	 */
	private void reportActionEvent(Action action, EventCategory eventCategory, String pageURL, SettingsManager.CategoryLayoutMode categorylayout, boolean startSession) {		
		// A non-empty page URL is always logged as a screen view
		Map<String, String> params = new HashMap<String, String>();
		boolean screenView = !TextUtils.isEmpty(pageURL);
		
		params.put("orientation", getOrientation());
		
		if (categorylayout != null) 
			params.put("external_id", categorylayout.getValue());
		
		if (eventCategory != null)
			params.put("event_category", eventCategory.toString());
		
		if (pageURL != null) 
			params.put("pageurl", pageURL);

		FlurryAgent.logEvent(screenView ? Action.SCREEN_VIEW.toString() : action.toString(), params, startSession);
	}
	
	/**
	 * Sets Flurry logging from VerveUtils, initializes the agent with the application and key, and
	 * marks the handler configured. It then logs Launch with location_authorization ("gps",
	 * "network" or "no") and notifications_authorization ("yes" or "no").
	 */
	private void configure() {
		FlurryAgent.setLogEnabled(VerveUtils.isFlurryLoggingEnabled());
		FlurryAgent.setLogLevel(VerveUtils.getFlurryLogLevel());
		FlurryAgent.setLogEvents(true); 
		FlurryAgent.init(app, VerveUtils.getFlurryAPIKey());
		isConfigured = true;
        Map<String, String> params = new HashMap<String, String>();
        params.put("location_authorization", getLocationEnabled(app));
        if (isNotificationEnabled(app)){
            params.put("notifications_authorization", "yes");
        }else{
            params.put("notifications_authorization", "no");
        }

		FlurryAgent.logEvent(Action.LAUNCH.toString(), params, false);
	}
	
	/**
	 * Clears the flag and turns Flurry logging off; the next report that passes
	 * ensureConfiguration runs configure again, which re-enables logging, calls FlurryAgent.init
	 * again and logs another Launch event.
	 */
	@Override
	public void reset() { 
		isConfigured = false;
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.setLogEvents(false);
	}
	
	/**
	 * Only the search, settings and about modules are reported; any other partnerModuleId logs
	 * nothing once configured.
	 */
	@Override
	public void reportCustomPageview(String centerBlockXmlUrl,
			Integer centerBlockId, Integer partnerModuleId) {
		if (!ensureConfiguration()) {
			Logger.logWarning("Flurry not configured, page reporting disabled");
			return;
		}
		
		if (partnerModuleId == PartnerModules.SEARCH) {
			// The search query is read from the search display block URL
			String query = null;
			// The cast requires app to be a VerveApplication, otherwise it throws
			// ClassCastException.
			if (((VerveApplication) app).getCAPI().getSearchDisplayBlock() != null) {
				Uri searchUri = Uri.parse(((VerveApplication) app).getCAPI().getSearchDisplayBlock().getXmlUrl());
				query = searchUri.getQueryParameter("q");
			}
			
			// With no search block or no q parameter nothing is reported. The query is passed as
			// the page URL, so a non-empty query is logged as Screen View with pageurl set to it,
			// and an empty one keeps the name Search.
			if (query != null) {
				reportActionEvent(Action.SEARCH, EventCategory.EVENT_CATEGORY_UI_ACTION, query, null, false);
				Logger.logDebug("Reported Flurry search for \"" + query + "\"");
			}
		} else {
			// Need to report other partner modules
			String pageName = null;
			// Settings and about get fixed page names, so the about module is logged with pageurl
			// "Settings / About".
			if (partnerModuleId == PartnerModules.SETTINGS)
				pageName = "Settings";
			else if (partnerModuleId == PartnerModules.ABOUT)
				pageName = "Settings / About";
			
			if (pageName != null) {
				reportPageEvent(Action.SCREEN_VIEW, null, pageName, null, null, null, null, false, false);
				Logger.logDebug("Reported Flurry page view for " + pageName);
			}
		}
	}

	/**
	 * Names the screen by block path plus item title; a non-null item also sets article_detail to
	 * true and adds its external id, title and link. Example: block Soccer whose parent Sports
	 * sits under the root, with item "Cup final", gives "Sports / Soccer / Cup final".
	 */
	@Override
	public void reportPageview(DisplayBlock displayBlock,
			ContentItem contentItem, boolean isFirstContentItem,
			DisplayBlock visibleBreakingBlock, SettingsManager.CategoryLayoutMode categorylayout) {
		if (!ensureConfiguration()) {
			Logger.logWarning("Flurry not configured, page reporting disabled");
			return;
		}
		
		String pageName = formatPageUrl(displayBlock, contentItem);
		String blockName = (displayBlock != null) ? displayBlock.getName() : null;
		String title = null;
		boolean isDetail = false;
		String externalID = null;
		String link = null;
		if (contentItem != null) {
			isDetail = true;
			externalID = contentItem.getExternalId();
			title = contentItem.getTitle();
			link = contentItem.getLink();
		}
		reportPageEvent(Action.SCREEN_VIEW, externalID, pageName, blockName, title, categorylayout, link, isDetail, false);
		Logger.logDebug("Reported Flurry page view for " + pageName);
	}
	
	/**
	 * Same fields as reportPageview, but the name gets " / Media" appended and no category layout
	 * is sent; with neither block nor item the name is just " / Media".
	 */
	@Override
	public void reportMediaThumbsView(DisplayBlock displayBlock,
			ContentItem contentItem) {
		if (!ensureConfiguration()) {
			Logger.logWarning("Flurry not configured, page reporting disabled");
			return;
		}
		
		String blockName = (displayBlock != null) ? displayBlock.getName() : null;
		String title = null;
		boolean isDetail = false;
		String externalID = null;
		String link = null;
		if (contentItem != null) {
			isDetail = true;
			externalID = contentItem.getExternalId();
			title = contentItem.getTitle();
			link = contentItem.getLink();
		}
		
		String pageName = formatPageUrl(displayBlock, contentItem) + " / Media"; 
		reportPageEvent(Action.SCREEN_VIEW, externalID, pageName, blockName, title, null, link, isDetail, false);
		Logger.logDebug("Reported Flurry page view for " + pageName);
	}

	/**
	 * Story media append the media caption to the item's page name; gallery media append the
	 * item's plain body to the block path only. Both add the position when it is zero or more.
	 */
	@Override
	public void reportMediaView(DisplayBlock displayBlock,
			ContentItem contentItem, MediaItem mediaItem, boolean isStoryItem,
			int position, boolean reloadCapiURLIfNeeded) {
		if (!ensureConfiguration()) {
			Logger.logWarning("Flurry not configured, page reporting disabled");
			return;
		}
		
		String pageName;
		if (isStoryItem)
			pageName = formatStoryMediaPageUrl(displayBlock, contentItem, mediaItem, position);
		else
			pageName = formatGalleryMediaPageUrl(displayBlock, contentItem, position);

		String blockName = (displayBlock != null) ? displayBlock.getName() : null;
		String title = null;
		boolean isDetail = false;
		String externalID = null;
		String link = null;
		if (contentItem != null) {
			isDetail = true;
			externalID = contentItem.getExternalId();
			title = contentItem.getTitle();
			link = contentItem.getLink();
		}
		reportPageEvent(Action.SCREEN_VIEW, externalID, pageName, blockName, title, null, link, isDetail, false);
		Logger.logDebug("Reported Flurry page view for " + pageName);
	}

	/**
	 * Without a display block the raw video URL becomes the page URL. Only VIDEO_START and
	 * PREROLL_AD_START are reported, both in the video category, and a non-empty page URL makes
	 * reportActionEvent log them as Screen View instead of Video play or Preroll.
	 */
	@Override
	public void reportVideoPlay(String videoURL, DisplayBlock displayBlock,
			ContentItem contentItem, MediaItem mediaItem, boolean isStoryItem,
			int position, VideoAction videoAction) {
		if (!ensureConfiguration()) {
			Logger.logWarning("Flurry not configured, page reporting disabled");
			return;
		}
		
		String pageURL = null;
		if (displayBlock == null) {
			pageURL = videoURL;
		} else if (isStoryItem) {
			// Format page with display block, content item title and media caption
			pageURL = formatStoryMediaPageUrl(displayBlock, contentItem, mediaItem, position);
		} else {
			pageURL = formatGalleryMediaPageUrl(displayBlock, contentItem, position);
		}
		
		switch(videoAction) {
		case VIDEO_START:
			reportActionEvent(Action.PLAY, EventCategory.EVENT_CATEGORY_VIDEO, pageURL, null, false); 
			Logger.logDebug("Reported Flurry video view for " + pageURL);
			break;
		case PREROLL_AD_START:
			reportActionEvent(Action.PREROLL, EventCategory.EVENT_CATEGORY_VIDEO, pageURL, null, false);
			Logger.logDebug("Reported Flurry video view for " + pageURL);
			break;
		default:
			break;
		}
	}

	/**
	 * Items from a video block, as VerveUtils.isItemFromVideoBlock decides, are logged as Share
	 * Video and others as Share Story; the name is kept because reportShareEvent never substitutes
	 * Screen View. pageURL is built only for the debug log, with position 0 for video.
	 */
	@Override
	public void reportShare(DisplayBlock displayBlock,
			ContentItem contentItem, String type) {
		if (!ensureConfiguration()) {
			Logger.logWarning("Flurry not configured, page reporting disabled");
			return;
		}
		
		boolean isVideo = VerveUtils.isItemFromVideoBlock(contentItem, displayBlock);
		Action event = isVideo ? Action.SHARE_VIDEO : Action.SHARE_STORY;
		String pageURL = isVideo ? formatGalleryMediaPageUrl(displayBlock, contentItem, 0) : formatPageUrl(displayBlock, contentItem);
		String blockName = (displayBlock != null) ? displayBlock.getName() : null;
		String externalID = null;
		String title = null;
		String link = null;
		if (contentItem != null) {
			externalID = contentItem.getExternalId();
			title = contentItem.getTitle();
			link = contentItem.getLink();
		}
		reportShareEvent(event, EventCategory.EVENT_CATEGORY_UI_ACTION, type, blockName, externalID, title, link, false);
		Logger.logDebug("Reported Flurry share:" + type + " for " + pageURL);
	}

	@Override
	public void reportComment(DisplayBlock displayBlock, ContentItem contentItem) {
		if (!ensureConfiguration()) {
			Logger.logWarning("Flurry not configured, page reporting disabled");
			return;
		}
		
		String pageName = formatPageUrl(displayBlock, contentItem);
		reportActionEvent(Action.COMMENT_SCREEN, EventCategory.EVENT_CATEGORY_UI_ACTION, pageName, null, false);
		Logger.logDebug("Reported Flurry comment for " + pageName);
	}

	@Override
	public void reportSaveStory(DisplayBlock displayBlock,
			ContentItem contentItem) {
		if (!ensureConfiguration()) {
			Logger.logWarning("Flurry not configured, page reporting disabled");
			return;
		}
		
		String pageName = formatPageUrl(displayBlock, contentItem);
		reportActionEvent(Action.SAVE_STORY, EventCategory.EVENT_CATEGORY_UI_ACTION, pageName, null, false);
		Logger.logDebug("Reported Flurry save story for " + pageName);
	}

	@Override
	public void reportSaveVideo(DisplayBlock displayBlock,
			ContentItem contentItem, int position) {
		if (!ensureConfiguration()) {
			Logger.logWarning("Flurry not configured, page reporting disabled");
			return;
		}
		
		// Named like gallery media: block path, then the first 20 characters of the item's plain
		// body and the position.
		String pageName = formatGalleryMediaPageUrl(displayBlock, contentItem, position);
		reportActionEvent(Action.SAVE_VIDEO, EventCategory.EVENT_CATEGORY_UI_ACTION, pageName, null, false);
		Logger.logDebug("Reported Flurry save video for " + pageName);
	}

	@Override
	public void reportSavePhoto(DisplayBlock displayBlock,
			ContentItem contentItem, MediaItem mediaItem, int position) {
		if (!ensureConfiguration()) {
			Logger.logWarning("Flurry not configured, page reporting disabled");
			return;
		}
		
		String pageName = formatGalleryMediaPageUrl(displayBlock, contentItem, position);
		reportActionEvent(Action.SAVE_PHOTO, EventCategory.EVENT_CATEGORY_UI_ACTION, pageName, null, false);
		Logger.logDebug("Reported Flurry save photo for " + pageName);
	}
	
	/**
	 * Reported only when there is no content item, named by the block path alone; with an item
	 * nothing is logged.
	 */
	@Override
	public void reportStaticLink(DisplayBlock displayBlock,
			ContentItem contentItem, String staticLink,
			DisplayBlock visibleBreakingBlock) {
		if (!ensureConfiguration()) {
			Logger.logWarning("Flurry not configured, page reporting disabled");
			return;
		}
		
		if (contentItem == null) {
			String pageName = formatPageUrl(displayBlock, null);
			String blockName = (displayBlock != null) ? displayBlock.getName() : null;
			reportPageEvent(Action.SCREEN_VIEW, null, pageName, blockName, null, null, null, false, false);
			Logger.logDebug("Reported Flurry static link page view for " + pageName);
		}
	}

	/**
	 * Reported only when a breaking news item is present; no page URL is passed, so the event
	 * keeps the Breaking News Ticker Tap name.
	 */
	@Override
	public void reportTappingBreakingNewsBar(DisplayBlock breakingNewsDisplayBlock, ContentItem breakingNewsContentItem) {
		if (!ensureConfiguration()) {
			Logger.logWarning("Flurry not configured, Breaking News Tap reporting disabled");
			return;
		}
		
		if (breakingNewsContentItem != null) {
			reportActionEvent(Action.BREAKING_NEWS_TAP, EventCategory.EVENT_CATEGORY_UI_ACTION, null, null, false);
			Logger.logDebug("Reported Flurry Breaking News Tapped");
		}
	}

	@Override
	public void reportTappingPushNotification() {
		if (!ensureConfiguration()) {
			Logger.logWarning("Flurry not configured, menu open reporting disabled");
			return;
		}
		
		reportActionEvent(Action.PUSH_NOTIFY_TAP, EventCategory.EVENT_CATEGORY_UI_ACTION, null, null, false);
		Logger.logDebug("Reported Flurry Push Notification Tapped");
	}

	@Override
	public void reportSplashAdRequest() {
	    if (!ensureConfiguration()) {
            Logger.logWarning("Flurry not configured, splash ad request reporting disabled");
	        return;
	    }

	    reportActionEvent(Action.SPLASH_AD_REQUEST, EventCategory.EVENT_CATEGORY_ADS, null, null, false);
	    Logger.logDebug("Reported Flurry splash ad request");
	}
	
	@Override
    public void reportInterstitialAdRequest(boolean requestFromMediaViewer) {
        if (!ensureConfiguration()) {
            Logger.logWarning("Flurry not configured, interstitial ad request reporting disabled");
            return;
        }

        // Media viewer requests get their own event name, separate from other interstitial
        // requests; both go in the ads category.
        final Action reportAction;
        if (requestFromMediaViewer) {
            reportAction = Action.MEDIA_VIEWER_INTERSTITIAL_AD_REQUEST;
        } else {
            reportAction = Action.INTERSTITIAL_AD_REQUEST;
        }
        reportActionEvent(reportAction, EventCategory.EVENT_CATEGORY_ADS, null, null, false);

        Logger.logDebug("Reported Flurry interstitial ad request");
    }
	
	@Override
	public void reportMenuOpen() {
		if (!ensureConfiguration()) {
			Logger.logWarning("Flurry not configured, menu open reporting disabled");
			return;
		}
		
		reportActionEvent(Action.MENU_OPEN, EventCategory.EVENT_CATEGORY_UI_ACTION, null, null, false);
		Logger.logDebug("Reported Flurry menu open");
	}
	
	
	@Override
	public void reportLiveStreamingTapped() {
		if (!ensureConfiguration()) {
			Logger.logWarning("Flurry not configured, Live Streaming tapped reporting disabled");
			return;
		}
		
		reportActionEvent(Action.LIVE_STREAMING_TAP, EventCategory.EVENT_CATEGORY_UI_ACTION, null, null, false);
		Logger.logDebug("Reported Flurry Live Streaming tapped");
	}
	
	@Override
	public void reportWeatherIconTapped() {
		if (!ensureConfiguration()) {
			Logger.logWarning("Flurry not configured, Weather Icon Tapped reporting disabled");
			return;
		}
		
		reportActionEvent(Action.WEATHER_ICON_TAP, EventCategory.EVENT_CATEGORY_UI_ACTION, null, null, false);
		Logger.logDebug("Reported Flurry Weather Icon tapped");
	}
	
	
	/**
	 * Clearing first keeps blocks from an earlier tree out of page names; then the new tree is
	 * added recursively.
	 */
	@Override
	public void setHierarchy(DisplayBlock rootBlock) {
		displayBlocks.clear();
		fill(rootBlock);
	}
	
	/**
	 * Depth-first walk adding each block under its id; a later block with a repeated id replaces
	 * the earlier one. A null root throws NullPointerException.
	 */
	private void fill(DisplayBlock displayBlock) {
		displayBlocks.put(displayBlock.getId(), displayBlock);
		for (DisplayBlock childDisplayBlock : displayBlock.getDisplayBlocks())
			fill(childDisplayBlock);
	}
	
	/**
	 * Example: page "Sports / Soccer / Cup final", caption "Goal" and position 2 give "Sports /
	 * Soccer / Cup final / Media / 2 - Goal". A null media item counts as an empty caption,
	 * leaving only the position.
	 */
	private String formatStoryMediaPageUrl(DisplayBlock displayBlock,
			ContentItem contentItem, MediaItem mediaItem, int position) {
		String mediaURL = formatPageUrl(displayBlock, contentItem) + " / Media";
		String caption = (mediaItem != null) ? mediaItem.getCaption() : "";			
		return mediaURL + addCaptionToUrl(caption, position);
	}
	
	/**
	 * Uses the block path without the item title, and the item's plain body as caption, so only
	 * its first 20 characters reach the name.
	 */
	private String formatGalleryMediaPageUrl(DisplayBlock displayBlock,
			ContentItem contentItem, int position) {
		String mediaURL = formatPageUrl(displayBlock, null);
		String title = (contentItem != null) ? contentItem.getPlainBody() : null;
		return mediaURL + addCaptionToUrl(title, position);
	}

    /**
     * Joins parent path, block name and " / " plus item title. A null block drops the path and
     * name, a null item or title drops the title part, and with both null the result is an empty
     * string.
     */
    private String formatPageUrl(DisplayBlock displayBlock, ContentItem contentItem) {
        String parentBlockName = "";
        String blockName = "";
        if (displayBlock != null) {
            parentBlockName = getParentBlockName(displayBlock.getParentId());
            blockName = displayBlock.getName();
        }
        String title = "";
        if ((contentItem != null) && (contentItem.getTitle() != null))
			title = " / " + contentItem.getTitle();
		return parentBlockName + blockName + title;
    }
    
	/**
	 * Builds the ancestor path top-down, each name followed by " / ". A block whose own parentId
	 * is 0, or an id missing from the map, adds nothing and stops the walk, so the root's name
	 * never appears. Example: parentId 5 for Sports, whose parent 1 is the root with parent 0,
	 * returns "Sports / ".
	 */
	private String getParentBlockName(int parentId) 
	{
		DisplayBlock displayBlock = displayBlocks.get(parentId);
		if ( (displayBlock != null) && (displayBlock.getParentId() != 0)) {
			return getParentBlockName(displayBlock.getParentId()) + displayBlock.getName() + " / ";			
		}
		return "";
	}
	
	/**
	 * Truncates the caption to 20 characters; a negative position means no position. Example:
	 * "Breaking storm update now" with position 3 gives " / 3 - Breaking storm updat"; an empty
	 * caption with position 0 gives " / 0", and no caption with position -1 gives "".
	 */
	private String addCaptionToUrl(String caption, int position)
	{
		// Chop the caption
		if ((caption != null) && (caption.length() > 20))
			caption = caption.substring(0, 20);
		String rightUrl;
		if ((caption != null) && (caption.length() > 0)) {
			if (position > -1)
				rightUrl = String.format(" / %d - %s", position, caption);
			else
				rightUrl = String.format(" / %s", caption);
		} else if (position > -1) 
			rightUrl = String.format(" / %d", position);
		else
			rightUrl = "";
		return rightUrl;
	}
	
	/**
	 * Any orientation other than landscape, including undefined, is reported as Portrait; it is
	 * read from the current configuration at each event.
	 */
	protected String getOrientation()
	{
		boolean isLandscape = app.getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		return isLandscape ? "Landscape" : "Portrait";
	}

    /**
     * Returns false whenever push is off in the settings. Below SDK 19, which has no AppOpsManager, an
     * enabled push setting counts as allowed. Newer versions ask AppOpsManager.checkOpNoThrow for the
     * post-notification op, with both the method and the op looked up by name at run time. Any
     * reflective failure is printed and treated as not allowed.
     */
    private boolean isNotificationEnabled(Context context){
        SettingsManager settingsManager = SettingsManager.getInstance();

        boolean pushEnabled = settingsManager.isPushEnabled();
        if (pushEnabled){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                return true;
            }else {
                AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                ApplicationInfo appInfo = context.getApplicationInfo();
                String pkg = context.getApplicationContext().getPackageName();
                int uid = appInfo.uid;
                try {
                    // Class.forName on AppOpsManager's own name yields the same class as
                    // AppOpsManager.class.
                    Class appOpsClass = Class.forName(AppOpsManager.class.getName());
                    Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                    Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

                    // The field is static, so Field.get ignores the Integer.class argument; the
                    // cast unboxes the returned Integer.
                    int value = (int) opPostNotificationValue.get(Integer.class);
                    // checkOpNoThrow takes the op, the app's uid and package name and returns a
                    // mode; any mode other than MODE_ALLOWED counts as disabled.
                    return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return false;
    }

    /**
     * GPS is checked before network, so a device with both enabled reports "gps"; a missing
     * location service reports "no".
     */
    private String getLocationEnabled(Context context){
        final LocationManager manager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
        if ( manager != null && (manager.isProviderEnabled( LocationManager.GPS_PROVIDER )))
            return "gps";
        if (manager != null && manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER))
            return "network";
        return "no";
    }

}
