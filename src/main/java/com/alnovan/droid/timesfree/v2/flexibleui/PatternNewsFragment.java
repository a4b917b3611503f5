/*
 * Shows a news section as a RecyclerView grid whose row layouts come from a shared pattern
 * handler, with swipe-to-refresh and paging. onVCreateView inflates the layout and attaches the
 * adapter under a one-column placeholder grid. onContentRecieved strips trailing sentinel items,
 * replaces or extends the list, feeds the new items to the pattern handler, rebuilds the grid on
 * page 0 and then appends a load-more or no-more sentinel. The adapter asks the pattern handler
 * for row and cell specs by position, so the handler must be initialised with the items before the
 * adapter is refreshed, and binding the load-more sentinel requests the next page.
 */
package com.alnovan.droid.timesfree.v2.flexibleui;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.vervewireless.capi.ContentItem;
import com.vervewireless.capi.ContentResponse;
import com.alnovan.droid.timesfree.R;
import com.alnovan.droid.timesfree.common.Logger;
import com.alnovan.droid.timesfree.data.ImageLoader;
import com.alnovan.droid.timesfree.managers.SettingsManager;
import com.alnovan.droid.timesfree.v2.NavigationActivity;
import com.alnovan.droid.timesfree.v2.VerveApplication;
import com.alnovan.droid.timesfree.v2.VerveFragmentActivity;
import com.alnovan.droid.timesfree.v2.VerveUtils;
import com.alnovan.droid.timesfree.v2.flexibleui.cssviews.CssTextView;
import com.alnovan.droid.timesfree.v2.flexibleui.viewholders.BodyBelowPhotoViewHolder;
import com.alnovan.droid.timesfree.v2.flexibleui.viewholders.InfoItemViewHolder;
import com.alnovan.droid.timesfree.v2.flexibleui.viewholders.PhotoOnlyViewHolder;
import com.alnovan.droid.timesfree.v2.flexibleui.viewholders.SearchOnlineViewHolder;
import com.alnovan.droid.timesfree.v2.flexibleui.viewholders.SquarishWithTitleViewHolder;
import com.alnovan.droid.timesfree.v2.flexibleui.viewholders.TallWithBodyViewHolder;
import com.alnovan.droid.timesfree.v2.flexibleui.viewholders.TextOnlyTallWithBodyViewHolder;
import com.alnovan.droid.timesfree.v2.flexibleui.viewholders.TextOnlyViewHolder;
import com.alnovan.droid.timesfree.v2.flexibleui.viewholders.TextOnlyWithBodyUnderlinedViewHolder;
import com.alnovan.droid.timesfree.v2.flexibleui.viewholders.TextOnlyWithBodyViewHolder;
import com.alnovan.droid.timesfree.v2.flexibleui.viewholders.ThumbnailViewHolder;
import com.alnovan.droid.timesfree.v2.flexibleui.viewholders.ThumbnailWithBodyViewHolder;
import com.alnovan.droid.timesfree.v2.flexibleui.viewholders.TitleBelowPhotoViewHolder;
import com.alnovan.droid.timesfree.v2.flexibleui.viewholders.TitleOverPhotoUnderlinedDetailsViewHolder;
import com.alnovan.droid.timesfree.v2.flexibleui.viewholders.TitleOverPhotoViewHolder;
import com.alnovan.droid.timesfree.v2.flexibleui.viewholders.TitleOverPhotoViewUnderlinedHolder;
import com.alnovan.droid.timesfree.v2.flexibleui.viewholders.VerveViewHolder;
import com.alnovan.droid.timesfree.v2.fragments.NewsFragment;

import java.util.Date;
import java.util.List;

public class PatternNewsFragment extends NewsFragment {

	private VerveSwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Read in onVCreateView before the adapter is constructed, because the adapter constructor
	 * uses it to compute IS_GALLERY.
	 */
	private boolean isVideoGalleryAsEditorial;
	private RecyclerView recyclerView;
	private FlexibleRecyclerAdapter newsAdapter;
	private CssTextView mEmptyView;
	/**
	 * Holds the row and cell specs that the span lookup and the adapter query by list position.
	 */
	private PatternViewsHandler<ContentItem> mPatternViewsHandler;
	/**
	 * Character limit for body previews, used only by the thumbnail-with-body cells (view types 3
	 * and 5).
	 */
	private int plainBodyMaxChars;

	@Override
	public View onVCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onVCreateView(inflater, container, savedInstanceState);

		// Must run before the adapter is created at the line below, or IS_GALLERY would see the
		// default false.
		isVideoGalleryAsEditorial = VerveApplication.getInstance().getCAPI()
				.getUserPreferences()
				.getBoolean("video_gallery_as_editorial", false);

		FlexibleUiHandler handler = VerveApplication.getInstance()
				.getFlexibleUiHandler();
		mPatternViewsHandler = handler.getPatternViewsHandler();
		plainBodyMaxChars = getResources().getInteger(R.integer.news_list_tablet_textviewBody_numMaxChars);

		newsAdapter = new FlexibleRecyclerAdapter();

		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.pattern_news_list, null);
		// These two views are assigned to inherited fields rather than locals.
		progressContainer = root.findViewById(R.id.progressContainer);
		contentContainer = root.findViewById(R.id.listContainer);

		recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
		recyclerView.setAdapter(newsAdapter);

		mEmptyView = (CssTextView) root.findViewById(R.id.listEmpty);
		handler.applySection(recyclerView, mEmptyView, displayBlock);

		// Init grid
		GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),
				1);
		recyclerView.setLayoutManager(layoutManager);

		// Init Swipe to Refresh
		mSwipeRefreshLayout = (VerveSwipeRefreshLayout) root
				.findViewById(R.id.swipeToRefresh);
		mSwipeRefreshLayout.setRecyclerView(recyclerView);

		mSwipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// A swipe reloads from the first page and also refreshes the breaking news
						// bar; the cast requires the host to be a NavigationActivity.
						refreshData(true);
						((NavigationActivity) getActivity()).refreshBreakingNewsBar();
					}
				});

		// Saved lists and search results cannot be pulled to refresh; the same four flags also
		// keep them from getting a load-more sentinel.
		final boolean enabled = !(isSavedNews || isSavedVideos
				|| isSearchBlock || isSavedPhotos);
		mSwipeRefreshLayout.setEnabled(enabled);

		// Image loading pauses while the list scrolls.
		ImageLoader.getInstance(getActivity()).suspendOnScroll(recyclerView);

		return root;
	}

	private void initRecyclerView() {

		// Rebuilt on every page 0 load, since a new pattern may change the column count.
		final int columnCount = mPatternViewsHandler.getColumnCount();

		// Init grid
		GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),
				columnCount);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// Load-more and no-more sentinels always fill a whole row.
				if (isLoadMoreItem(position) || isNoMoreItem(position)) {
					return columnCount;
				}

				// Each cell spans the grid's columns divided by its row's column count, e.g. 6
				// grid columns and a 3-cell row give span 2 per cell; integer division means 4
				// columns and a 3-cell row give span 1, leaving one column empty.
				return columnCount / mPatternViewsHandler
						.getRowSpecs(position).numberOfColumns;
			}
		});
		recyclerView.setLayoutManager(layoutManager);
	}

	@Override
	protected void onDataFailed() {

		// Stops the spinner so a failed swipe does not hang; no toast is shown on failure.
		if (mSwipeRefreshLayout.isRefreshing())
			mSwipeRefreshLayout.setRefreshing(false);

		// The empty view stays hidden if earlier items are still in the list.
		mEmptyView.setVisibility(contentItems.size() > 0 ? View.GONE
				: View.VISIBLE);
	}

	@Override
	protected void onDataReceived() {

		// The toast appears only when a swipe started the load, since only then is the layout
		// refreshing.
		if (mSwipeRefreshLayout.isRefreshing()) {
			mSwipeRefreshLayout.setRefreshing(false);
			// Uses lastUpdate, which onContentRecieved sets before calling this method.
			final String text = VerveUtils.checkForNetworkConnectivity(getActivity()) ? getString(
					R.string.ptr_up_to_date_as_of_, lastUpdate.toLocaleString())
					: getString(R.string.ptr_no_connection);
			Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
		}

		mEmptyView.setVisibility(contentItems.size() > 0 ? View.GONE
				: View.VISIBLE);

	}

	@Override
	public void onContentRecieved(ContentResponse contentResponse) {
		// A response can arrive after the fragment has left its activity; it is dropped then,
		// since later steps need the activity.
		if (getActivity() == null) {
			return;
		}

		// The load-more sentinel is removed first, then any no-more sentinel, so new items are
		// never placed after a sentinel.
		if (contentItems.size() > 0
				&& isLoadMoreItem(contentItems.size() - 1)) {
			contentItems.remove(contentItems.size() - 1);
		}

		if (contentItems.size() > 0 && isNoMoreItem(contentItems.size() - 1)) {
			contentItems.remove(contentItems.size() - 1);
		}

		List<ContentItem> items = filterRecievedContent(contentResponse);

		// Page 0 replaces the list and restarts the pattern handling (isAdd false); later pages
		// pass only the new items with isAdd true, so specs for earlier positions are kept.
		if (contentResponse.getPageNum() == 0) {
			this.contentItems = items;
			mPatternViewsHandler.initPatternHandling(this.contentItems,
					displayBlock, false, VerveUtils.getScreenWidth(getActivity()),
					getActivity());
			initRecyclerView();

		} else {
			this.contentItems.addAll(items);

			mPatternViewsHandler.initPatternHandling(items,
					displayBlock, true, VerveUtils.getScreenWidth(getActivity()),
					getActivity());
		}

		// Falls back to the current time when the response carries no update time.
		this.lastUpdate = contentResponse.getLastUpdate() == null ? new Date()
				: contentResponse.getLastUpdate();
		
		// A full page, measured by the unfiltered response size, means more may exist: e.g. with
		// ITEMS_PER_PAGE 20, a 20-item page that filtering cuts to 18 still gets a load-more
		// sentinel.
		if (!(isSavedPhotos || isSavedNews || isSavedVideos || isSearchBlock)
				&& contentResponse.getItems().size() == ITEMS_PER_PAGE) {
			if (contentItems.size() > 0
					&& isNoMoreItem(contentItems.size() - 1)) {
				contentItems.remove(contentItems.size() - 1);
			}
			// The sentinel is a bare ContentItem that isLoadMoreItem recognises by its external
			// id; it is added after pattern handling, so the span lookup and view-type checks
			// catch it before asking for specs.
			ContentItem loadItem = new ContentItem();
			loadItem.setExternalId(LOAD_MORE_ITEM_EXTERNAL_ID);
			contentItems.add(loadItem);
		} else if (canAddNoMoreItem()) {
			addNoMoreItem();
		}

		onDataReceived();
		setContentShown(true);
		refreshView();
		// isLoading is cleared only after the adapter has been refreshed with the new items.
		isLoading = false;
		// Only the first page counts as a page view; later pages refresh the ad instead.
		if (contentResponse.getPageNum() == 0) {
			reportPageView();
		} else {
			((NavigationActivity) getActivity()).refreshAd(true);
		}
	}

	/**
	 * Lets a caller feed search items to the pattern handler, with isAdd meaning the same as in
	 * onContentRecieved.
	 */
	public void initOnlineSearchItems(List<ContentItem> contentItems,
			boolean isAdd) {

		mPatternViewsHandler.initPatternHandling(contentItems,
				displayBlock, isAdd, VerveUtils.getScreenWidth(getActivity()), getActivity());
	}

	@Override
	protected void reportPageView() {
		VerveApplication
				.getInstance()
				.getCAPI()
				.reportPageView(
						displayBlock,
						null,
						false,
						((NavigationActivity) getActivity())
								.getVisibleBreakingNewsBarDisplayBlock(),
						SettingsManager.CategoryLayoutMode.CSS);
	}

	@Override
	public void refreshView() {
		// The whole data set is redrawn; the empty view follows the adapter count, which is 0 when
		// contentItems is null.
		newsAdapter.notifyDataSetChanged();
		mEmptyView.setVisibility(newsAdapter.getItemCount() == 0 ? View.VISIBLE
				: View.GONE);
	}

	@Override
	public View getViewForTouchInteraction() {
		return recyclerView;
	}

	// //////////
	// Adapter
	// //////////

	public class FlexibleRecyclerAdapter extends
			RecyclerView.Adapter<VerveViewHolder> {

		private final boolean IS_GALLERY;
		private final int hightlightPosition;

		public FlexibleRecyclerAdapter() {
			// Fixed at construction; passed to the title-below-photo and body-below-photo holders.
			IS_GALLERY = (isPhotoGalleryBlock || isSavedPhotos
					|| isVideoGalleryBlock || isSavedVideos)
					&& !isVideoGalleryAsEditorial;
			hightlightPosition = -1;
		}

		@Override
		public int getItemViewType(int position) {

			// Sentinel and search-online checks come first, so the pattern handler is never asked
			// for specs at those positions.
			int viewType;

			if (isLoadMoreItem(position)) {
				viewType = 17;
			} else if (isNoMoreItem(position)) {
				viewType = 18;
			} else if (isSearchOnlineItem(position)) {
				viewType = 19;
			} else if (position == hightlightPosition) {
				viewType = 0;

			} else {
				PatternViewsHandler.CellSpecs cellSpecs = mPatternViewsHandler
						.getCellSpecs(position);
				// Cells without an image use the text-only counterpart of their row's cell type;
				// the rest map the cell type directly.
				if (!cellSpecs.hasImage) {
					viewType = LayoutRowSpecs
							.getTextOnlyComplementViewType(mPatternViewsHandler
									.getRowSpecs(position).cellType);
				} else {
					viewType = PatternViewHolderHelper.ViewType
							.viewType(mPatternViewsHandler
									.getRowSpecs(position).cellType);
				}
			}

			return viewType;
		}

		@Override
		public VerveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			// Each cast in onBindViewHolder relies on the helper returning the holder class that
			// matches the view type.
			return PatternViewHolderHelper.getViewHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(VerveViewHolder holder, final int position) {

			// The type is recomputed here, so binding follows the same rules as creation.
			final int viewType = getItemViewType(position);

			// Fetched even for sentinels, whose holders do not use it.
			ContentItem contentItem = contentItems.get(position);

			switch (viewType) {
			case 18:
			case 17:
				InfoItemViewHolder infoHolder = (InfoItemViewHolder) holder;
				// Load-more and no-more share one holder, and the flag tells it which message to
				// show.
				infoHolder.init(isNoMoreItem(position));
				// Binding the load more item triggers loading the next page
				if (17 == viewType) {
					// Scrolling the sentinel into view is what requests the next page; it is
					// called each time the sentinel is bound.
					loadMoreData();
				}
				break;
			case 2:
			case 4:
				ThumbnailViewHolder thumbHolder = (ThumbnailViewHolder) holder;
				thumbHolder.init(contentItem,
						mPatternViewsHandler.getCellSpecs(position),
						showGalleryOverlay(contentItem),
						showVideoOverlay(contentItem), showNewsPubDate);
				break;
     		case 19:
     			SearchOnlineViewHolder searchHolder = (SearchOnlineViewHolder) holder;
     			searchHolder.init(contentItem, mPatternViewsHandler.getCellSpecs(position));
     			break;
			case 20:
				final TextOnlyWithBodyUnderlinedViewHolder textUnderlinedHolder = (TextOnlyWithBodyUnderlinedViewHolder) holder;
				textUnderlinedHolder.init(contentItem,
						mPatternViewsHandler.getCellSpecs(position),
						showNewsPubDate);
				break;
			case 7:
				TextOnlyViewHolder textHolder = (TextOnlyViewHolder) holder;
				textHolder.init(contentItem,
						mPatternViewsHandler.getCellSpecs(position),
						showNewsPubDate);
				break;
			case 0:
				TitleOverPhotoViewHolder topHolder = (TitleOverPhotoViewHolder) holder;
				topHolder.init(contentItem,
						mPatternViewsHandler.getCellSpecs(position),
						showGalleryOverlay(contentItem),
						showVideoOverlay(contentItem), showNewsPubDate);
				break;
			case 10:
			case 13:
				TitleOverPhotoUnderlinedDetailsViewHolder buttomTopHolder = (TitleOverPhotoUnderlinedDetailsViewHolder) holder;
				buttomTopHolder.init(contentItem,
						mPatternViewsHandler.getCellSpecs(position),
						showGalleryOverlay(contentItem),
						showVideoOverlay(contentItem), showNewsPubDate);
				break;
			case 12:

                TitleOverPhotoViewUnderlinedHolder belowHolder = (TitleOverPhotoViewUnderlinedHolder) holder;
                belowHolder.init(contentItem, mPatternViewsHandler.getCellSpecs(position), showGalleryOverlay(contentItem), showVideoOverlay(contentItem), showNewsPubDate);
                break;

			case 8:
				TextOnlyWithBodyViewHolder textWithBodyHolder = (TextOnlyWithBodyViewHolder) holder;
				textWithBodyHolder.init(contentItem,
						mPatternViewsHandler.getCellSpecs(position),
						showNewsPubDate);
				break;
			case 9:
				TextOnlyTallWithBodyViewHolder textOnlyTallWithBodyHolder = (TextOnlyTallWithBodyViewHolder) holder;
				// The tall and squarish holders also take the display block and the activity,
				// which must be a VerveFragmentActivity.
				textOnlyTallWithBodyHolder.initTall(contentItem, displayBlock,
						mPatternViewsHandler.getCellSpecs(position),
						showNewsPubDate, (VerveFragmentActivity) getActivity());
				break;
			case 11:
				TallWithBodyViewHolder tallWithBodyHolder = (TallWithBodyViewHolder) holder;
				tallWithBodyHolder.init(contentItem, displayBlock,
						mPatternViewsHandler.getCellSpecs(position),
						showGalleryOverlay(contentItem),
						showVideoOverlay(contentItem), showNewsPubDate,
						(VerveFragmentActivity) getActivity());
				break;
			case 16:
				BodyBelowPhotoViewHolder bodyBelowPhotoHolder = (BodyBelowPhotoViewHolder) holder;
				bodyBelowPhotoHolder.init(contentItem,
						mPatternViewsHandler.getCellSpecs(position),
						showGalleryOverlay(contentItem),
						showVideoOverlay(contentItem), showNewsPubDate, IS_GALLERY);
				break;
			case 3:
			case 5:
				ThumbnailWithBodyViewHolder thumbHolderWithBody = (ThumbnailWithBodyViewHolder) holder;
				PatternViewsHandler.CellSpecs cellSpecs = mPatternViewsHandler
						.getCellSpecs(position);
				// The body is shortened by the helper, using the cell specs and plainBodyMaxChars,
				// before it reaches the holder.
				String body = PatternViewHolderHelper.getBodyText(contentItem, cellSpecs, plainBodyMaxChars);
				thumbHolderWithBody.initWithBody(contentItem, cellSpecs,
						body, showGalleryOverlay(contentItem),
						showVideoOverlay(contentItem), showNewsPubDate);
				break;
			case 1:
				TitleBelowPhotoViewHolder titleBelowPhotoViewHolder = (TitleBelowPhotoViewHolder) holder;
				titleBelowPhotoViewHolder.init(contentItem,
						mPatternViewsHandler.getCellSpecs(position),
						showGalleryOverlay(contentItem),
						showVideoOverlay(contentItem), showNewsPubDate,
						IS_GALLERY);
				break;
			case 6:
				PhotoOnlyViewHolder photoOnlyViewHolder = (PhotoOnlyViewHolder) holder;
				photoOnlyViewHolder.init(contentItem,
						mPatternViewsHandler.getCellSpecs(position),
						showGalleryOverlay(contentItem),
						showVideoOverlay(contentItem));
				break;
			case 14:
			case 15:
				SquarishWithTitleViewHolder squarishHolder = (SquarishWithTitleViewHolder) holder;
				squarishHolder.init(contentItem, displayBlock,
						mPatternViewsHandler.getCellSpecs(position),
						showGalleryOverlay(contentItem),
						showVideoOverlay(contentItem), showNewsPubDate,
						(VerveFragmentActivity) getActivity());
				break;
			default:
				// Not implemented view type, Default to Text Only
				Logger.logWarning("No ViewHolder Type found, defaulting to Text only");
				// Reuses the variable declared under case 7, since switch cases share one scope;
				// the cast only succeeds if the holder created for this type is a
				// TextOnlyViewHolder.
				textHolder = (TextOnlyViewHolder) holder;
				textHolder.init(contentItem,
						mPatternViewsHandler.getCellSpecs(position),
						showNewsPubDate);

				break;

			}

			// Holders that are not clickable, such as sentinels if they report so, get no
			// listener.
			if (holder.isClickable()) {
				holder.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position captured at bind time is the one reported on click.
						onNewsItemClick(position);
					}
				});
			}
		}

		@Override
		public int getItemCount() {
			// Treats a list not yet loaded as empty rather than failing.
			return contentItems != null ? contentItems.size() : 0;
		}
	}

}
