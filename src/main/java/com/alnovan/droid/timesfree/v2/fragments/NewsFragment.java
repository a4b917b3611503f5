/*
 * Shows a paged list of content items for the display block chosen by the hosting
 * NavigationActivity, leaving the actual views to subclasses. onVCreateView classifies the block
 * from its type string and sets the refresh timeout. onVResume then chooses between the
 * orientation cache, the data already in memory, or a new request through refreshData. Responses
 * arrive in onContentRecieved or onContentFailed, which rebuild contentItems, append a load-more
 * or no-more marker item and call the subclass hooks. isLoading keeps requests from overlapping,
 * and isPaused tells a first resume from a return to the screen.
 */
package com.alnovan.droid.timesfree.v2.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.vervewireless.capi.ContentItem;
import com.vervewireless.capi.ContentListener;
import com.vervewireless.capi.ContentRequest;
import com.vervewireless.capi.ContentResponse;
import com.vervewireless.capi.DisplayBlock;
import com.vervewireless.capi.MediaItem;
import com.vervewireless.capi.MediaListener;
import com.vervewireless.capi.VerveError;
import com.alnovan.droid.timesfree.R;
import com.alnovan.droid.timesfree.common.Logger;
import com.alnovan.droid.timesfree.managers.SettingsManager;
import com.alnovan.droid.timesfree.v2.DetailsActivity;
import com.alnovan.droid.timesfree.v2.MixedMediaActivity;
import com.alnovan.droid.timesfree.v2.NavigationActivity;
import com.alnovan.droid.timesfree.v2.VerveApplication;
import com.alnovan.droid.timesfree.v2.VerveUtils;
import com.alnovan.droid.timesfree.v2.flexibleui.FlexibleUiHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Registers itself as the ContentListener for every getContent call, so all paging results come
 * back through onContentRecieved and onContentFailed.
 */
public abstract class NewsFragment extends VerveFragment implements ContentListener {

    /**
     * Page size sent with each request; a response with exactly this many items is taken to mean
     * another page may exist.
     */
    protected static final int ITEMS_PER_PAGE = 21;
    /**
     * External ids of marker items that carry no content; the isLoadMoreItem, isNoMoreItem and
     * isSearchOnlineItem checks find them by comparing ids.
     */
    public static final String LOAD_MORE_ITEM_EXTERNAL_ID = "loadMore";
    public static final String NO_MORE_ITEM_EXTERNAL_ID = "noMoreItems";
    public static final String SEARCH_MORE_ITEM_EXTERNAL_ID = "searchMore";
    /**
     * 300000 ms is five minutes; onVCreateView replaces this default with a per-block value.
     */
    public static final long UPDATE_DATA_PERIOD = 300000;

    /**
     * The list the subclasses render; after a response it may end with exactly one marker item.
     */
    protected List<ContentItem> contentItems;
    protected DisplayBlock displayBlock;
    protected boolean isLoading = false;
    protected boolean isVideoGalleryBlock = false;
    protected boolean isPhotoGalleryBlock = false;
    protected boolean isSavedNews = false;
    protected boolean isSavedVideos = false;
    protected boolean isSearchBlock = false;
    protected boolean isSavedPhotos = false;
    protected boolean isTablet = false;
    protected boolean isLandscape = false;
    protected boolean isPaused = false;
    /**
     * Set on an item click and cleared in onVResume, so clicks are ignored until the opened screen
     * returns.
     */
    protected boolean isPausedForDetailsScreen = false;
    protected boolean showNewsPubDate = true;
    /**
     * Starts true, so the first setContentShown(false) call really switches to the progress view.
     */
    protected boolean contentShown = true;
    protected View contentContainer;
    protected View progressContainer;
    /**
     * Holds every saved photo as one item; it is passed to MixedMediaActivity when a saved photo
     * is clicked.
     */
    private ContentItem savedPhotosItem;
    // Items received since the last first page, counted before filtering; load more pages by it.
    private int receivedItemCount;
    /**
     * Time the current data dates from; onVResume compares it with refreshTimeout and with the
     * saved-list change times.
     */
    protected Date lastUpdate;
    private long refreshTimeout = UPDATE_DATA_PERIOD; //if time of past refresh < this value then use cached data

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!(getActivity() instanceof NavigationActivity)) {
            throw new IllegalStateException("This fragment is made for NavigationActivity only");
        }

        lastUpdate = new Date();
        displayBlock = ((NavigationActivity) getActivity()).getContentFragmentDisplayBlock();
        contentItems = new ArrayList<ContentItem>();

        // Homepage and other blocks can get different refresh timeouts, so the homepage test comes
        // first.
        boolean isHomepageBlock = isHomepageBlock(displayBlock.getName());
        refreshTimeout = VerveUtils.getContentRefreshTimeMs(displayBlock.getName(), isHomepageBlock);

        String type = displayBlock.getType();
        // The first matching substring wins and the test is case-sensitive, so "savedPhotos" does
        // not match "photo" and "savedVideos" does not match "video".
        if (type.contains("photo")) {
            isPhotoGalleryBlock = true;
        } else if (type.contains("video")) {
            isVideoGalleryBlock = true;
        } else if (type.contains("savedNews")) {
            isSavedNews = true;
        } else if (type.contains("savedVideos")) {
            isSavedVideos = true;
        } else if (type.contains("savedPhotos")) {
            isSavedPhotos = true;
        } else if (type.contains("search")) {
            isSearchBlock = true;
        }

        isTablet = VerveUtils.isTablet();
        isLandscape = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // When the resource flag is false, the block that is the first menu entry shows no
        // publication dates.
        if (!getResources().getBoolean(R.bool.show_timestamp_for_first_category)) {
            if (((NavigationActivity) getActivity()).getMenuList().size() > 0
                    && ((NavigationActivity) getActivity()).getMenuList().get(0).equals(displayBlock)) {
                showNewsPubDate = false;
            }
        }

        return null;
    }

    /**
     * Returns early when nothing changes, so the fade animations never replay on repeated calls.
     */
    protected void setContentShown(boolean shown) {
        if (contentShown == shown) {
            return;
        }

        contentShown = shown;

        if (shown) {
            progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    R.anim.fast_fade_out));
            progressContainer.setVisibility(View.GONE);
            contentContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    R.anim.fast_fade_in));
            contentContainer.setVisibility(View.VISIBLE);
        } else {
            progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    R.anim.fast_fade_in));
            progressContainer.setVisibility(View.VISIBLE);
            contentContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    R.anim.fast_fade_out));
            contentContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onVSaveInstanceState(Bundle outState) {
        super.onVSaveInstanceState(outState);
        if (contentItems != null && !contentItems.isEmpty()) {
            ContentResponse cr = new ContentResponse(displayBlock, contentItems, lastUpdate);
            VerveApplication.getInstance().getCAPI().setCachedListContentOnOrientation(cr);
            Logger.logDebug("cache content for block: " + displayBlock.getName());
        }

    }

    @Override
    public void onVResume() {
        super.onVResume();

        // Saved photos refetch their media on every resume and never use the orientation cache.
        if (isSavedPhotos) {
            handleSavedPhotosItems();
        } else {
            // Reads the cache and clears it at once, so a cached response is used at most once.
            ContentResponse cachedListContent = VerveApplication.getInstance().getCAPI().getCachedListContentOnOrientation();
            VerveApplication.getInstance().getCAPI().setCachedListContentOnOrientation(null);
            if (cachedListContent != null) {
                Logger.logDebug("clear cached content for block: " + cachedListContent.getDisplayBlock().getName());
            }

            // isPaused is false until the first onVPause, so this branch handles the first resume
            // after creation.
            if (!isPaused) { //first load
                if (isSavedPhotos) { //savedphotos
                    Logger.logDebug("no cached content for block: " + displayBlock.getName());
                    refreshData(false);
                } else { //not savedphotos
                    // The cache is used only when it belongs to this same block.
                    if (cachedListContent == null || cachedListContent.getDisplayBlock() == null || !cachedListContent.getDisplayBlock().equals(displayBlock)) { //no cached data or cached data is for another block
                        Logger.logDebug("no cached content for block: " + displayBlock.getName());
                        refreshData(false);
                    } else if ((isSavedNews && cachedListContent.getLastUpdate().getTime() < SettingsManager.getInstance().getSavedNewsLastChange())
                            || (isSavedVideos && cachedListContent.getLastUpdate().getTime() < SettingsManager.getInstance().getSavedVideosLastChange())) {   //cached saved news/videos data is older than saved news/videos last change
                        Logger.logDebug("cannot use cached content for block: " + displayBlock.getName()
                                + " [cached: " + cachedListContent.getLastUpdate() + "]"
                                + " [last change: " + new Date(isSavedNews ? SettingsManager.getInstance().getSavedNewsLastChange()
                                : SettingsManager.getInstance().getSavedVideosLastChange()) + "]");
                        refreshData(false);
                    } else { //can use cached data
                        // With a 300000 ms timeout, a cache written 200000 ms ago is reused, but
                        // one written 400000 ms ago is reloaded.
                        if (new Date().getTime() - cachedListContent.getLastUpdate().getTime() < refreshTimeout) {
                            // Passing the cached response through the normal callback rebuilds the
                            // markers and restores the view just as fresh data would.
                            onContentRecieved(cachedListContent);
                            Logger.logDebug("use cached content for block: " + displayBlock.getName());
                        } else {
                            Logger.logDebug("cannot use cached content for block: " + displayBlock.getName()
                                    + " [cached: " + cachedListContent.getLastUpdate() + "]");
                            refreshData(false);
                        }
                    }
                }
            } else {
                // handle savedPhotos block
                if (isSavedPhotos) {
                    Logger.logDebug("use cached content for block: " + displayBlock.getName());
                    reportPageView(); // report page view
                } else { //not savedphotos
                    // The data from before the pause is still in memory, so it is reloaded only
                    // when a saved-list change or the timeout has made it stale.
                    if ((isSavedNews && lastUpdate.getTime() < SettingsManager.getInstance().getSavedNewsLastChange())
                            || (isSavedVideos && lastUpdate.getTime() < SettingsManager.getInstance().getSavedVideosLastChange())) { //not savedphotos, last update is older than saved news/videos last change
                        Logger.logDebug("refresh content for block: " + displayBlock.getName()
                                + " [last refresh: " + lastUpdate + "]"
                                + " [last change: " + new Date(isSavedNews ? SettingsManager.getInstance().getSavedNewsLastChange()
                                : SettingsManager.getInstance().getSavedVideosLastChange()) + "]");
                        refreshData(false);
                    } else {
                        if (new Date().getTime() - lastUpdate.getTime() < refreshTimeout) {
                            Logger.logDebug("use cached content for block: " + displayBlock.getName());
                            // A page view is reported even when the kept data is reused.
                            reportPageView();
                        } else {
                            Logger.logDebug("refresh content for block: " + displayBlock.getName() + " [last refresh: " + lastUpdate + "]");
                            refreshData(false);
                        }
                    }
                }
            }
        }

        // Cleared only after the decision, so the next resume is treated as a return.
        isPaused = false;
        isPausedForDetailsScreen = false;

        // flexible ui: apply status bar color
        FlexibleUiHandler flexibleUiHandler = VerveApplication.getInstance().getFlexibleUiHandler();
        flexibleUiHandler.applyStatusBarColor(getActivity(), displayBlock);
    }

    @Override
    public void onVPause() {
        super.onVPause();

        isPaused = true;
    }

    /**
     * Fetches the saved media and turns it into content items, one per media item, so the shared
     * content path can display them.
     */
    private void handleSavedPhotosItems() {
        if (isSavedPhotos) { //handle savedphotos here
            VerveApplication.getInstance().getCAPI().getMedia(new MediaListener() {
                @Override
                public void onMediaRecieved(List<MediaItem> mediaItems) {
                    // The callback may come after the fragment has been detached, and getString
                    // below needs an activity.
                    if (getActivity() == null) {
                        return;
                    }
                    // The aggregate item is created once and reused; only its media list is
                    // replaced on each fetch.
                    if (savedPhotosItem == null) {
                        savedPhotosItem = new ContentItem();
                        savedPhotosItem.setTitle(getString(R.string.saved_photos));
                        savedPhotosItem.setBody("");
                    }

                    savedPhotosItem.setMediaItems(mediaItems);

                    ArrayList<ContentItem> photoItems = new ArrayList<ContentItem>();
                    for (MediaItem item : mediaItems) {
                        ContentItem contentItem = new ContentItem();
                        contentItem.setBody(item.getCaption());
                        ArrayList<MediaItem> photoMedia = new ArrayList<MediaItem>();
                        photoMedia.add(item);
                        contentItem.setMediaItems(photoMedia);
                        photoItems.add(contentItem);
                    }

                    //prepare content response to use default content functionality
                    ContentResponse response = new ContentResponse(displayBlock, photoItems, new Date());
                    onContentRecieved(response);
                }

                @Override
                public void onMediaFailed(VerveError verveError) {
                    // A media failure is handled exactly like a content failure.
                    onContentFailed(verveError);
                }

                @Override
                public void onFullImagePathRecieved(String s) {

                }

                @Override
                public void onFullImagePathFailed(Exception e) {

                }
            }, true);
        }
    }

    /**
     * Refresh content
     *
     * @param pullToRefresh - was is called from pull to refresh gesture
     */
    public void refreshData(boolean pullToRefresh) {
        if (!isLoading) {
            isLoading = true;

            // A pull-to-refresh keeps the current list on screen; other refreshes switch to the
            // progress view.
            if (!pullToRefresh) {
                setContentShown(false);
            }

            if (isSearchBlock) {
                ContentResponse cr = new ContentResponse(displayBlock,
                        VerveApplication.getInstance().getCAPI().getSearchContentItems(), null);
                onContentRecieved(cr);
            } else {
                VerveApplication.getInstance().getCAPI().getContent(
                        new ContentRequest(displayBlock, ITEMS_PER_PAGE, 0),
                        refreshTimeout, this);
            }
        }
    }

    /**
     * Load more content
     */
    public void loadMoreData() {
        if (!isLoading) {
            isLoading = true;

            // Pages are counted from the items received, before filtering drops any. For
            // example, 21 received items give page 1, and 42 give page 2.
            int page = receivedItemCount / ITEMS_PER_PAGE;
            VerveApplication.getInstance().getCAPI().getContent(
                    new ContentRequest(displayBlock, ITEMS_PER_PAGE, page), this);
        }
    }

    @Override
    public void onContentFailed(VerveError verveError) {
        if (getActivity() != null) {
            if (contentItems.size() > 0 && isLoadMoreItem(contentItems.size() - 1)) {
                contentItems.remove(contentItems.size() - 1);
            } else {
                VerveUtils.showDialogOK(getActivity().getString(R.string.error_title), VerveUtils
                        .getErrorString(verveError, getActivity()), getActivity());
            }
            onDataFailed();
            setContentShown(true);
            refreshView();
            // Cleared last, after the view is refreshed, so no new request can start in between.
            isLoading = false;
        }
    }

    @Override
    public void onContentRecieved(ContentResponse contentResponse) {
        if (getActivity() != null) {
            // Load-more is checked first and no-more second, so whichever marker ends the list is
            // gone before new items are merged.
            if (contentItems.size() > 0 && isLoadMoreItem(contentItems.size() - 1)) {
                contentItems.remove(contentItems.size() - 1);
            }
            if (contentItems.size() > 0 && isNoMoreItem(contentItems.size() - 1)) {
                contentItems.remove(contentItems.size() - 1);
            }
            List<ContentItem> items = filterRecievedContent(contentResponse);
            // Page 0 replaces the whole list, so a refresh drops the pages that were loaded
            // earlier.
            if (contentResponse.getPageNum() == 0) {
                contentItems = items;
            } else {
                contentItems.addAll(items);
            }

            // A response without a timestamp, such as the search result built in refreshData,
            // counts as fetched now.
            lastUpdate = contentResponse.getLastUpdate() == null ? new Date() : contentResponse.getLastUpdate();
            // load more (load more button/ no more items)
            if (isSavedPhotos || isSavedNews || isSavedVideos || isSearchBlock || contentResponse.getItems().size() != ITEMS_PER_PAGE) {
                // no more items to load.
                if (canAddNoMoreItem()) {
                    addNoMoreItem();
                }
            } else {

                if (contentItems.size() > 0 && isNoMoreItem(contentItems.size() - 1)) {
                    contentItems.remove(contentItems.size() - 1);
                }
                ContentItem loadMore = new ContentItem();
                loadMore.setExternalId(LOAD_MORE_ITEM_EXTERNAL_ID);
                contentItems.add(loadMore);
            }
            onDataReceived();
            setContentShown(true);
            refreshView();

            isLoading = false;

            // Later pages do not report a new page view and only refresh the ad.
            if (contentResponse.getPageNum() == 0) {
                reportPageView(); // When new data is received, need to report full page view.
            } else {
                ((NavigationActivity) getActivity()).refreshAd(true);
            }
        }
    }

    /**
     * Besides filtering, this updates receivedItemCount, so it must run exactly once per response.
     * Media blocks keep only the items that have at least one media item.
     */
    protected List<ContentItem> filterRecievedContent(ContentResponse contentResponse) {
        List<ContentItem> items = contentResponse.getItems();
        List<ContentItem> filtered;

        // Page 0 resets the count. For example, page 0 with 21 items gives 21, page 1 with 21 more
        // gives 42, and page 2 with 5 gives 47.
        receivedItemCount = (contentResponse.getPageNum() == 0 ? 0 : receivedItemCount) + (items == null ? 0 : items.size());

        if (isSavedPhotos || isVideoGalleryBlock || isSavedVideos) {
            if (items != null) {
                filtered = new ArrayList<ContentItem>(items.size());
                for (ContentItem item : items) {
                    if (item.getMediaItems().size() > 0) {
                        filtered.add(item);
                    }
                }
                items = filtered;
            }
        }
        return items;
    }

    /**
     * Called after the list is rebuilt and before the content view is shown and refreshed.
     */
    protected abstract void onDataReceived();

    protected abstract void onDataFailed();

    /**
     * The search-more item starts an online search before the double-click guard, so it never sets
     * isPausedForDetailsScreen.
     */
    protected void onNewsItemClick(int position) {
        if (SEARCH_MORE_ITEM_EXTERNAL_ID.equals(contentItems.get(position).getExternalId())) {
            ((NavigationActivity) getActivity()).doOnlineSearch();
            return;
        }

        if (isPausedForDetailsScreen) {
            //disable 2 or more clicks on the news item to avoid twice'ish intent call.
            Logger.logDebug("Ignored double click on item");
            return;
        }
        isPausedForDetailsScreen = true;

        // Photo galleries, video galleries and saved videos open the media viewer with the whole
        // list. Saved photos pass the aggregate item, and every other block opens the article
        // details screen.
        if (isPhotoGalleryBlock || isVideoGalleryBlock || isSavedVideos) {
            Intent intent = MixedMediaActivity.createIntent(displayBlock, contentItems, position, getActivity());
            getActivity().startActivity(intent);
        } else if (isSavedPhotos) {
            Intent intent = MixedMediaActivity.createIntent(displayBlock, savedPhotosItem, position, false, getActivity());
            startActivity(intent);
        } else {
            NavigationActivity activity = (NavigationActivity) getActivity();
            activity.getMenuSelectedBlock();
            Intent intent = DetailsActivity.createIntent(displayBlock, contentItems, position, activity);
            getActivity().startActivity(intent);
        }
    }

    /**
     * && binds tighter than ||, so video blocks always get the overlay, and other items get it
     * when their first media type does not start with "image/".
     */
    protected boolean showVideoOverlay(ContentItem item) {
        return isVideoGalleryBlock || isSavedVideos || item.getMediaItems().size() > 0 && !item.getMediaItems().get(0).getMediaType().startsWith("image/");
    }

    /**
     * The gallery overlay is never shown in video blocks, even for gallery items.
     */
    protected boolean showGalleryOverlay(ContentItem item){
        return item.isGallery() && !isVideoGalleryBlock && !isSavedVideos;
    }

    /**
     * position must be a valid index into contentItems, and a null item never counts as a marker.
     */
    protected boolean isLoadMoreItem(int position) {
        ContentItem item = contentItems.get(position);

        return (item != null && LOAD_MORE_ITEM_EXTERNAL_ID.equals(item.getExternalId()));
    }

    protected boolean isNoMoreItem(int position) {
        ContentItem item = contentItems.get(position);

        return (item != null && NO_MORE_ITEM_EXTERNAL_ID.equals(item.getExternalId()));
    }

    protected boolean isSearchOnlineItem(int position) {
        ContentItem item = contentItems.get(position);

        return (item != null && SEARCH_MORE_ITEM_EXTERNAL_ID.equals(item.getExternalId()));
    }

    /**
     * Returns false for an empty list and when the last item is already a marker. For example, a
     * first page of 15 items gives receivedItemCount 15, so there is no marker, while 21 plus 10
     * from a second page gives 31, so the marker is added.
     */
    protected boolean canAddNoMoreItem() {
        boolean canAdd = false;
        int size = contentItems.size();

        if (size != 0) {
            int lastIndex = size - 1;
            // More than ITEMS_PER_PAGE received items mean at least a second page was loaded, so
            // a first short page never gets the marker. Saved and search blocks always get false, so their
            // lists end with neither marker.
            if (!isSavedNews && !isSavedPhotos && !isSavedVideos && !isSearchBlock && receivedItemCount > ITEMS_PER_PAGE) { //not saved news,photos, videos and we load content page >= 2
                if (!isNoMoreItem(lastIndex) && !isLoadMoreItem(lastIndex)) {
                    canAdd = true;
                }
            }
        }

        return canAdd;
    }

    protected void addNoMoreItem() {
        ContentItem noMoreItem = new ContentItem();
        noMoreItem.setExternalId(NO_MORE_ITEM_EXTERNAL_ID);
        contentItems.add(noMoreItem);
    }

    // a leaf block is the homepage; otherwise the first leaf found depth-first
    private DisplayBlock getHomepageBlock(DisplayBlock currentBlock) {
        if (currentBlock.getDisplayBlocks().size() == 0) {
            return currentBlock;
        }
        Iterator<DisplayBlock> iterator = currentBlock.getDisplayBlocks().iterator();
        while (iterator.hasNext()) {
            DisplayBlock homepage = getHomepageBlock(iterator.next());
            if (homepage != null) {
                return homepage;
            }
        }

        return null;
    }

    /**
     * Matches by block name; it returns false until the menu hierarchy has been loaded.
     */
    private boolean isHomepageBlock(String sectionName) {
        DisplayBlock menuHierarchy = VerveApplication.getInstance().getCAPI().getMenuHierarchy();
        boolean result = false;
        if (menuHierarchy != null) {
            DisplayBlock homepageBlock = getHomepageBlock(menuHierarchy);
            if (homepageBlock != null) {
                result = sectionName.equals(homepageBlock.getName());
            }
        }

        return result;
    }

    /**
     * Called for fresh page-0 data and when onVResume reuses data that is still in memory.
     */
    protected abstract void reportPageView();

    /**
     * Called after every response or failure to redraw the list from contentItems.
     */
    public abstract void refreshView();

    public abstract View getViewForTouchInteraction();
}
