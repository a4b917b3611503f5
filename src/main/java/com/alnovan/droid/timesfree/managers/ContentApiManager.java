/*
 * Wraps a lazily created Verve content client to load the menu hierarchy, content pages, breaking
 * blocks and search results, keeping in-memory caches between calls. Each received page feeds two
 * maps: one answers repeat page-0 requests within a max age, and the other accumulates items so
 * setSearchQuery can search what is already loaded. Reports fan out to handler objects built by
 * reflection from comma-separated class names in the configuration. setSearchQuery must run before
 * searchOnline, which reuses the stored query and item list.
 */
package com.alnovan.droid.timesfree.managers;

import android.location.Location;
import android.net.Uri;

import com.vervewireless.advert.VerveAdSDK;
import com.vervewireless.capi.ContentItem;
import com.vervewireless.capi.ContentListener;
import com.vervewireless.capi.ContentRequest;
import com.vervewireless.capi.ContentResponse;
import com.vervewireless.capi.DisplayBlock;
import com.vervewireless.capi.HierarchyListener;
import com.vervewireless.capi.MediaItem;
import com.vervewireless.capi.MediaListener;
import com.vervewireless.capi.PartnerModules;
import com.vervewireless.capi.UserPreferences;
import com.vervewireless.capi.Verve;
import com.vervewireless.capi.VerveError;
import com.alnovan.droid.timesfree.Configuration;
import com.alnovan.droid.timesfree.common.Logger;
import com.alnovan.droid.timesfree.v2.VerveAppConfig;
import com.alnovan.droid.timesfree.v2.VerveApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContentApiManager {

    /**
     * Number of items requested per breaking block, always on page 0.
     */
    private static final int BREAKING_ITEMS = 21;
    /**
     * External id of the placeholder row that is appended last to the local search results.
     */
    private static final String SEARCH_MORE_ITEM_EXTERNAL_ID = "searchMore";

    /**
     * Pairs a breaking block with the items its request returned.
     */
    public static class BreakingContent {
        private DisplayBlock displayBlock;
        private List<ContentItem> contentItems;

        public BreakingContent(DisplayBlock displayBlock, List<ContentItem> contentItems) {
            this.displayBlock = displayBlock;
            this.contentItems = contentItems;
        }

        public DisplayBlock getDisplayBlock() {
            return displayBlock;
        }

        public List<ContentItem> getContentItems() {
            return contentItems;
        }
    }

    public interface BreakingContentListener {
        void onBreakingContentRecieved(List<BreakingContent> content);
    }

    private VerveApplication app;
    private Verve verve;
    private List<PageviewHandler> pageviewHandlers = new ArrayList<PageviewHandler>();
    /**
     * Separate list used only by reportVideoPlay; through handlersByClass, an instance may sit in
     * both lists.
     */
    private List<PageviewHandler> videoPlayHandlers = new ArrayList<PageviewHandler>();
    // one handler per class, shared by the page view and video play lists
    private Map<String, PageviewHandler> handlersByClass = new HashMap<String, PageviewHandler>();
    private DisplayBlock menuHierarchy;
    /**
     * Time in milliseconds of the last successful hierarchy load, compared in isHierarchyObsolete.
     */
    private long hierarchyLoadTime;
    // page 0 responses by block, for getContent with a max age
    private Map<DisplayBlock, ContentResponse> contentCache = new HashMap<DisplayBlock, ContentResponse>();
    // every item received so far by block, for the search in loaded items
    private Map<DisplayBlock, List<ContentItem>> loadedItems = new HashMap<DisplayBlock, List<ContentItem>>();
    /**
     * Stored by callers and returned unchanged; nothing in this class fills or clears it.
     */
    private ContentResponse cachedListContentOnOrientation;
    private String searchQuery;
    private DisplayBlock searchDisplayBlock;
    private List<ContentItem> searchContentItems;

    public ContentApiManager(VerveApplication app) {
        this.app = app;
    }

    /**
     * Created on first use with content_url from VerveAppConfig, so every call path goes through
     * this getter rather than the field.
     */
    private Verve getVerve() {
        if (verve == null) {
            verve = new Verve(app, VerveAppConfig.getString("content_url", null));
        }
        return verve;
    }

    public void initPageviewHandlers(Configuration configuration) {
        // An empty or missing setting yields no handlers, because blank names are skipped.
        createHandlers(configuration.getString("pageview_handlers", ""), pageviewHandlers);
    }

    public void initVideoPlayHandlers(Configuration configuration) {
        createHandlers(configuration.getString("videoplay_handlers", ""), videoPlayHandlers);
    }

    private void createHandlers(String classNames, List<PageviewHandler> handlers) {
        // For example, "a.B, a.C,," gives a.B and a.C after trimming, with any empty pieces
        // skipped.
        for (String className : classNames.split(",")) {
            className = className.trim();
            if (className.isEmpty()) {
                continue;
            }
            try {
                // Reuses an instance already built for the same class name in either list, so init
                // runs once per class.
                PageviewHandler handler = handlersByClass.get(className);
                if (handler == null) {
                    // A class that cannot be found or instantiated through a public no-argument
                    // constructor is logged and skipped.
                    handler = (PageviewHandler) Class.forName(className).getConstructor().newInstance();
                    handler.init(app, getVerve());
                    handlersByClass.put(className, handler);
                    Logger.logDebug("Pageview handler created: " + className);
                }
                // A name repeated within one list is added again, so that class receives each
                // report twice.
                handlers.add(handler);
            } catch (ReflectiveOperationException e) {
                Logger.logWarning("Cannot create pageview handler " + className + ": " + e);
            }
        }
    }

    public void loadMenuHierarchy(final HierarchyListener l) {
        getVerve().getHierarchy(new HierarchyListener() {
            @Override
            public void onHierarchyRecieved(DisplayBlock root) {
                // The hierarchy and its load time are stored before handlers and the caller are
                // told, so the caller can already read getMenuHierarchy.
                menuHierarchy = root;
                hierarchyLoadTime = System.currentTimeMillis();
                for (PageviewHandler handler : pageviewHandlers) {
                    handler.setHierarchy(root);
                }
                for (PageviewHandler handler : videoPlayHandlers) {
                    handler.setHierarchy(root);
                }
                l.onHierarchyRecieved(root);
            }

            @Override
            public void onHierarchyFailed(VerveError e) {
                // On failure, the previous hierarchy and load time stay as they were.
                l.onHierarchyFailed(e);
            }
        });
    }

    public DisplayBlock getMenuHierarchy() {
        return menuHierarchy;
    }

    public boolean isHierarchyObsolete() {
        if (menuHierarchy == null) {
            return true;
        }
        // The preference is in minutes, with a default of 60: 60 × 60000 = 3,600,000 ms, so a
        // hierarchy loaded more than an hour ago counts as obsolete.
        long refreshTime = getUserPreferences().getInt("hierarchy_refresh_time", 60) * 60000L;
        return System.currentTimeMillis() - hierarchyLoadTime > refreshTime;
    }

    public void getContent(ContentRequest request, final ContentListener l) {
        getVerve().getContent(request, new ContentListener() {
            @Override
            public void onContentRecieved(ContentResponse response) {
                DisplayBlock block = response.getDisplayBlock();
                // Only page 0 is cached, because the max-age overload serves only page-0 requests.
                if (response.getPageNum() == 0) {
                    contentCache.put(block, response);
                }
                // Page 0 restarts the block's accumulated items with a copy of its list; a later
                // page appends, or starts a list if page 0 was never seen. For example, pages 0
                // and 1 of 20 items each leave 40 searchable items.
                if (response.getPageNum() == 0 || !loadedItems.containsKey(block)) {
                    loadedItems.put(block, new ArrayList<ContentItem>(response.getItems()));
                } else {
                    loadedItems.get(block).addAll(response.getItems());
                }
                // Both caches are updated before the caller's listener runs.
                l.onContentRecieved(response);
            }

            @Override
            public void onContentFailed(VerveError e) {
                l.onContentFailed(e);
            }
        });
    }

    public void getContent(ContentRequest request, long maxAgeMs, ContentListener l) {
        // A hit needs page 0, a stored response for the same block and an age, by its last-update
        // time, below maxAgeMs; for example, 300000 accepts a response updated four minutes ago. A
        // hit calls the listener before this method returns; otherwise the server is asked and the
        // caches are refreshed.
        ContentResponse cached = contentCache.get(request.getDisplayBlock());
        if (request.getPage() == 0 && cached != null
                && System.currentTimeMillis() - cached.getLastUpdate().getTime() < maxAgeMs) {
            Logger.logDebug("Content of " + request.getDisplayBlock().getName() + " answered from cache");
            l.onContentRecieved(cached);
        } else {
            getContent(request, l);
        }
    }

    public void getMedia(MediaListener l, boolean saved) {
        getVerve().getSavedMedia(l);
    }

    public void loadBreakingContent(final BreakingContentListener l) {
        final List<DisplayBlock> blocks = new ArrayList<DisplayBlock>();
        if (menuHierarchy != null) {
            collectBreakingBlocks(menuHierarchy, blocks);
        }
        if (blocks.isEmpty()) {
            // With no hierarchy loaded yet, or no breaking blocks in it, the listener gets an
            // empty list immediately.
            l.onBreakingContentRecieved(new ArrayList<BreakingContent>());
            return;
        }
        // Answers are stored by block index, so the final list keeps hierarchy order whatever
        // order the replies arrive in.
        final BreakingContent[] answers = new BreakingContent[blocks.size()];
        // A countdown shared by all the listeners, held in a one-element array because anonymous
        // classes need a final holder; the result goes out when it reaches zero.
        final int[] pending = {blocks.size()};
        for (int i = 0; i < blocks.size(); i++) {
            final int index = i;
            final DisplayBlock block = blocks.get(i);
            // Goes through getContent, so these page-0 responses also fill contentCache and
            // loadedItems.
            getContent(new ContentRequest(block, BREAKING_ITEMS, 0), new ContentListener() {
                @Override
                public void onContentRecieved(ContentResponse response) {
                    answers[index] = new BreakingContent(block, response.getItems());
                    replied();
                }

                @Override
                public void onContentFailed(VerveError e) {
                    Logger.logWarning("Breaking content of " + block.getName() + " failed: " + e.getMessage());
                    // A failed block still counts down and leaves a null slot that is skipped
                    // below, so the listener gets exactly one answer even if every request fails.
                    replied();
                }

                private void replied() {
                    pending[0]--;
                    if (pending[0] == 0) {
                        List<BreakingContent> content = new ArrayList<BreakingContent>();
                        for (BreakingContent answer : answers) {
                            if (answer != null) {
                                content.add(answer);
                            }
                        }
                        l.onBreakingContentRecieved(content);
                    }
                }
            });
        }
    }

    /**
     * Depth-first walk that adds every block of type breaking, each parent before its children.
     */
    private void collectBreakingBlocks(DisplayBlock block, List<DisplayBlock> blocks) {
        if ("breaking".equals(block.getType())) {
            blocks.add(block);
        }
        for (DisplayBlock child : block.getDisplayBlocks()) {
            collectBreakingBlocks(child, blocks);
        }
    }

    public ContentResponse getCachedListContentOnOrientation() {
        return cachedListContentOnOrientation;
    }

    public void setCachedListContentOnOrientation(ContentResponse cachedListContentOnOrientation) {
        this.cachedListContentOnOrientation = cachedListContentOnOrientation;
    }

    public UserPreferences getUserPreferences() {
        return getVerve().getUserPreferences();
    }

    public boolean isSplashAdActive() {
        return getUserPreferences().getBoolean("splash_ad_active", false);
    }

    public long getSplashAdInterval() {
        // Converts minutes to milliseconds: 5 gives 300000, and a missing preference gives 0.
        return getUserPreferences().getInt("splash_ad_interval", 0) * 60000L;
    }

    public void setLocation(Location location) {
        getVerve().setLocation(location);
    }

    public VerveAdSDK getAdApi() {
        return VerveAdSDK.instance();
    }

    public void setSearchQuery(String query) {
        searchQuery = query;
        // Builds a synthetic search block whose URL carries the query encoded with Uri.encode; for
        // example, "a b" becomes search?q=a%20b.
        searchDisplayBlock = new DisplayBlock(-1, 0, "Search", "search", "search?q=" + Uri.encode(query),
                PartnerModules.SEARCH);

        // Case-insensitive substring match over the title and plain body of every loaded item,
        // counting each external id once even when several blocks hold it.
        String lowerQuery = query.toLowerCase();
        Set<String> found = new HashSet<String>();
        searchContentItems = new ArrayList<ContentItem>();
        for (List<ContentItem> items : loadedItems.values()) {
            for (ContentItem item : items) {
                if (found.contains(item.getExternalId())) {
                    continue;
                }
                if (contains(item.getTitle(), lowerQuery) || contains(item.getPlainBody(), lowerQuery)) {
                    found.add(item.getExternalId());
                    searchContentItems.add(item);
                }
            }
        }
        // The placeholder row is always appended last, so the list is never empty after this call,
        // and the logged count subtracts it.
        ContentItem searchMore = new ContentItem();
        searchMore.setExternalId(SEARCH_MORE_ITEM_EXTERNAL_ID);
        searchContentItems.add(searchMore);
        Logger.logDebug("Search \"" + query + "\" found " + (searchContentItems.size() - 1) + " loaded items");
    }

    private static boolean contains(String text, String lowerQuery) {
        // Null text never matches.
        return text != null && text.toLowerCase().contains(lowerQuery);
    }

    public DisplayBlock getSearchDisplayBlock() {
        return searchDisplayBlock;
    }

    public List<ContentItem> getSearchContentItems() {
        return searchContentItems;
    }

    /**
     * Appends the server's new matches after the search-more row (so the rows shown keep their pattern cells) and
     * answers just those; with no match at all the list is left empty.
     */
    public void searchOnline(final ContentListener l) {
        getVerve().search(searchQuery, new ContentListener() {
            @Override
            public void onContentRecieved(ContentResponse response) {
                // Collects the ids already listed, the placeholder's included, so server items
                // already found locally are not added twice.
                Set<String> present = new HashSet<String>();
                for (ContentItem item : searchContentItems) {
                    present.add(item.getExternalId());
                }
                List<ContentItem> added = new ArrayList<ContentItem>();
                for (ContentItem item : response.getItems()) {
                    // Set.add returns false for a repeated id, which also drops duplicates within
                    // the server response itself.
                    if (present.add(item.getExternalId())) {
                        added.add(item);
                    }
                }
                searchContentItems.addAll(added);
                // A size of 1 means only the placeholder is left, with neither a local nor a new
                // match.
                if (searchContentItems.size() == 1) {
                    searchContentItems.clear();
                }
                // The answer reuses the server response's last-update time.
                l.onContentRecieved(new ContentResponse(searchDisplayBlock, added, response.getLastUpdate()));
            }

            @Override
            public void onContentFailed(VerveError e) {
                l.onContentFailed(e);
            }
        });
    }

    public void saveStory(DisplayBlock displayBlock, ContentItem contentItem) {
        getVerve().saveContentItem(contentItem, "savedNews");
        SettingsManager.getInstance().setSavedNewsLastChange(System.currentTimeMillis());
        // Drops cached saved-news pages, so the next max-age getContent fetches again instead of
        // answering the old list.
        dropCachedContent("savedNews");
        for (PageviewHandler handler : pageviewHandlers) {
            handler.reportSaveStory(displayBlock, contentItem);
        }
    }

    public void saveVideo(DisplayBlock displayBlock, ContentItem contentItem, int position) {
        getVerve().saveContentItem(contentItem, "savedVideos");
        SettingsManager.getInstance().setSavedVideosLastChange(System.currentTimeMillis());
        dropCachedContent("savedVideos");
        for (PageviewHandler handler : pageviewHandlers) {
            handler.reportSaveVideo(displayBlock, contentItem, position);
        }
    }

    public void savePhoto(DisplayBlock displayBlock, ContentItem contentItem, MediaItem mediaItem, int position) {
        // Photos go through saveMediaItem and touch neither a cache nor a change time.
        getVerve().saveMediaItem(mediaItem);
        for (PageviewHandler handler : pageviewHandlers) {
            handler.reportSavePhoto(displayBlock, contentItem, mediaItem, position);
        }
    }

    // a saved list changed: its cached page must not be answered again
    private void dropCachedContent(String blockType) {
        // Removal goes through the iterator so entries can be deleted while the key set is walked;
        // matching is by type, so every cached block of that type is dropped.
        for (Iterator<DisplayBlock> it = contentCache.keySet().iterator(); it.hasNext(); ) {
            if (blockType.equals(it.next().getType())) {
                it.remove();
            }
        }
    }

    public void reportPageView(DisplayBlock displayBlock, ContentItem contentItem, boolean onSwipe,
            DisplayBlock visibleBreakingBlock, SettingsManager.CategoryLayoutMode categoryLayoutMode) {
        for (PageviewHandler handler : pageviewHandlers) {
            handler.reportPageview(displayBlock, contentItem, onSwipe, visibleBreakingBlock, categoryLayoutMode);
        }
    }

    public void reportTappingBreakingNewsBar(DisplayBlock displayBlock, ContentItem contentItem) {
        for (PageviewHandler handler : pageviewHandlers) {
            handler.reportTappingBreakingNewsBar(displayBlock, contentItem);
        }
    }

    public void reportCustomPageview(String centerBlockXmlUrl, Integer centerBlockId, Integer partnerModuleId) {
        for (PageviewHandler handler : pageviewHandlers) {
            handler.reportCustomPageview(centerBlockXmlUrl, centerBlockId, partnerModuleId);
        }
    }

    public void reportMediaView(DisplayBlock displayBlock, ContentItem contentItem, MediaItem mediaItem,
            boolean isStoryMedia, int position, boolean onSwipe) {
        for (PageviewHandler handler : pageviewHandlers) {
            handler.reportMediaView(displayBlock, contentItem, mediaItem, isStoryMedia, position, onSwipe);
        }
    }

    public void reportVideoPlay(String url, DisplayBlock displayBlock, ContentItem contentItem, MediaItem mediaItem,
            boolean isStoryMedia, int position, PageviewHandler.VideoAction videoAction) {
        // Only the video play list is told here, unlike every other report in this class.
        for (PageviewHandler handler : videoPlayHandlers) {
            handler.reportVideoPlay(url, displayBlock, contentItem, mediaItem, isStoryMedia, position, videoAction);
        }
    }

    public void reportSplashAdRequest() {
        for (PageviewHandler handler : pageviewHandlers) {
            handler.reportSplashAdRequest();
        }
    }
}
