/*
 * Works out, for each item in a content block, the grid cell size, the image size and the image
 * URL that the pattern-driven grid layout uses. setAdapter must be called first, since
 * initPatternHandling asks the adapter for the block's LayoutSpecs. initPatternHandling then fills
 * headerItems from header rows and repeatItems from a cycling repeat pattern. getColumnCount,
 * getCellSpecs and getRowSpecs read that shared state, so they are only meaningful after an
 * initPatternHandling call. Later calls with isadd set append cells for further items and keep the
 * existing header and pattern cycle.
 */
package com.alnovan.droid.timesfree.v2.flexibleui;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup.LayoutParams;

import com.vervewireless.capi.ContentItem;
import com.vervewireless.capi.DisplayBlock;
import com.vervewireless.capi.MediaItem;
import com.vervewireless.capi.PartnerModules;
import com.alnovan.droid.timesfree.common.Logger;
import com.alnovan.droid.timesfree.v2.VerveUtils;
import com.alnovan.droid.timesfree.v2.flexibleui.cssviews.CssViewHelper;
import com.alnovan.droid.timesfree.v2.fragments.NewsFragment;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PatternViewsHandler<T> {

	/**
	 * Computed once when the class loads and used to cap thumbnail width.
	 */
	private static final boolean IS_TABLET = VerveUtils.isTablet();

	public static class CellSpecs {
		public int width;
	    public int height;
	    public int imageWidth;
	    public int imageHeight;
	    public boolean isCellHeight;
        public boolean isPortrait;
	    public String imageUrl;
	    public boolean hasImage;
	}

	/**
	 * get wraps the index modulo size so the repeat pattern cycles without end, e.g. size 3 and
	 * index 7 gives element 1; on an empty list it throws ArithmeticException.
	 */
	private static class CircularList<T> extends ArrayList<T>{
		@Override
		public T get(int index) {
			return super.get(index % size());
		}
	}

	private LayoutSpecs currentLayoutSpecs;
	/**
	 * Header rows kept after the image check in initPatternHandling, in pattern order.
	 */
	private ArrayList<LayoutHeaderRowSpecs> headerPatternToUse = new ArrayList<LayoutHeaderRowSpecs>();

	private ArrayList<CellSpecs> headerItems = new ArrayList<CellSpecs>();

	private ArrayList<CellSpecs> repeatItems = new ArrayList<CellSpecs>();
	/**
	 * Holds each repeat row spec once per column, so an item's offset past the header maps
	 * straight to its row spec.
	 */
	private CircularList<LayoutRowSpecs> repeatCircularArray;
	/**
	 * False for search blocks, which skip header rows entirely.
	 */
	private boolean showFeatureCell = true;

	private HashMap<String, String> currentSectionCssAttrs;

	private PatternViewsHandlerAdapter adapter;


	/**
	 * Throws IllegalArgumentException when setAdapter has not been called.
	 */
	private LayoutSpecs getLayoutSpecs(DisplayBlock block){
		if (adapter == null) {
			throw new IllegalArgumentException("PatternViewsHandlerAdapter not set !!!");
		}
		return adapter.getLayoutSpecs(block);
	}


	/**
	 * Sets the adapter that supplies the layout specs for a display block.
	 * @param adapter  - Provides the layout specs
	 */
	public void setAdapter(PatternViewsHandlerAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Euclid's algorithm, e.g. gcd(12, 8): (8, 4) then (4, 0), giving 4.
	 */
	private int gcd(int a, int b) {
        while (b > 0) {
            int temp = b;
            b = a % b;
            a = temp;
        }
        return a;
    }

    /**
     * Divides before multiplying to keep the intermediate small, e.g. lcm(4, 6) = 6 / 2 * 4 = 12.
     */
    private int lcm(int a, int b) {
        return b / gcd(a, b) * a;
    }

    /**
     * The list must not be empty, because element 0 is read unconditionally.
     */
    private int lcm(ArrayList<Integer> input) {

        int result = input.get(0);
        int sz = input.size();
        for (int i = 1; i < sz; i++) {
            result = lcm(result, input.get(i));
        }
        return result;
    }

	/**
	 * Returns a span that every row divides evenly, e.g. 3 header cells with repeat rows of 2 and
	 * 3 columns gives lcm(3, 2, 3) = 6. When there are no repeat rows, header row widths are used
	 * instead, and 1 is returned when nothing is found.
	 */
	public int getColumnCount() {
		LayoutSpecs specs = currentLayoutSpecs;
		ArrayList<Integer> nCount = new ArrayList<Integer>();
		if (headerItems.size() > 0){
			//Header pattern was being used
			nCount.add(headerItems.size());
		}
		ArrayList<LayoutRowSpecs> repeatPatterns =  specs.getRepeatPattern();
		if (repeatPatterns != null && repeatPatterns.size() > 0){
			for(LayoutRowSpecs rowSpecs : specs.getRepeatPattern()){
				nCount.add(rowSpecs.numberOfColumns);
			}
		} else {
			ArrayList<LayoutHeaderRowSpecs> headerPattern =  specs.getHeaderPattern();
			if (headerPattern != null){

				//Only header pattern exists, use the header pattern column counts
				for(LayoutRowSpecs rowSpecs : headerPattern){
					nCount.add(rowSpecs.numberOfColumns);
				}
			}
		}
		if (nCount.size() == 0){
			Logger.logWarning("This should not happen column count is zero!!!");
			return 1;
		}

		return lcm(nCount);
	}

	/**
	 * Positions below the header cell count index headerItems, and the rest are shifted down by
	 * that count into repeatItems.
	 */
	public CellSpecs getCellSpecs(int position){
		if (position < headerItems.size()){
			return headerItems.get(position);
		} else {

			int headerCount = headerItems.size() == 0 ? 0 : headerItems.size();
			return repeatItems.get(position - headerCount);
		}
	}

	/**
	 * For header positions, running totals of row widths find the owning row, e.g. rows of 1 and 2
	 * columns put position 2 in the second row (totals 1, then 3).
	 */
	public LayoutRowSpecs getRowSpecs(int position){

		if (position < headerItems.size()){
			int posOffest = 0;
			//TODO Assumes that we have LayoutHeaderRowSpecs in pos 0 of m headerPatternToUse
			//if we don't then we might need to store the LayoutHeaderRowSpecs for each cell.
			for(LayoutHeaderRowSpecs headerRowSpecs : headerPatternToUse){
				posOffest = posOffest + headerRowSpecs.numberOfColumns;
				if (position < posOffest) {
					return headerRowSpecs;
				}
			}
			return headerPatternToUse.get(position);
		} else {
			int headerCount = headerItems.size() == 0 ? 0 : headerItems.size();
			return repeatCircularArray.get(position - headerCount);
		}
	}


    private boolean hasImage(ContentItem vcontent){
        if (VerveUtils.getMediaItemWithThumbUrl(vcontent) != null){
            return true;
        }
        return false;
    }


	/**
	 * Width is the screen width split over the row's columns and rounded up, e.g. 1000 / 3 gives
	 * 334. Height follows the row ratio when cellHeight is 0 (334 at 4:3 gives 250), converts a
	 * positive cellHeight from dp to pixels, and uses WRAP_CONTENT for a negative one.
	 */
	private CellSpecs createCellSpecs(T item, LayoutRowSpecs rowSpecs, int screenLandscapeWidth, boolean isHighlight, Context context) {

		 CellSpecs cell = new CellSpecs();

        cell.width = (rowSpecs.numberOfColumns == 1) ?
                screenLandscapeWidth : (int) Math.ceil((double) screenLandscapeWidth / rowSpecs.numberOfColumns);


        // A one-element array lets the called helper set the portrait flag, which is copied into
        // the cell at the end.
        boolean[] isportrait = new boolean[1];
        isportrait[0] = false;
        boolean isContentItem = (item instanceof ContentItem);

        // Highlight sizing is disabled
        if (false) {
            cell.height = (int) (cell.width / 16d * 8d);
        } else {
        	if (rowSpecs.cellHeight == 0){
        		//Use ratios (original default)
        		cell.height = (int)((double) cell.width / rowSpecs.ratioWidth * rowSpecs.ratioHeight);
        	} else {
        		cell.height = (rowSpecs.cellHeight > 0) ? VerveUtils.pixFromDip(rowSpecs.cellHeight, context): LayoutParams.WRAP_CONTENT;
        		cell.isCellHeight = true;
        	}

        }
        //calculate ImageSpecs;
        if (isThumbnailView(rowSpecs)){

        	MediaItem mediaItem = null;
        	if (isContentItem){
        		mediaItem = VerveUtils.getMediaItemWithThumbUrl((ContentItem) item);
        	} else if (item instanceof MediaItem){
        		mediaItem = (MediaItem) item;
        	}

        	// The thumbnail takes the cell height and a 16:9 or 4:3 width, capped at 50% (tablet)
        	// or 40% of the cell width with the height scaled alike; e.g. height 150 gives 200
        	// wide, and a 400 cell caps it at 160, making the height 120.
        	if(mediaItem != null){
        		cell.imageHeight = cell.height;
	            cell.imageWidth = VerveUtils.useWideScreenThumbnails() ?
	            		(int) (cell.height * 16d / 9d) :
	            			(int) (cell.height * 4d / 3d);
	            float tmpWidth = cell.width * (IS_TABLET ? .5f : .4f);
	            if (cell.imageWidth > tmpWidth) {
	                float ratio = tmpWidth / cell.imageWidth;
	                cell.imageWidth = (int) tmpWidth;
	                cell.imageHeight = (int) (cell.imageHeight * ratio);
	            }

	            // Portrait media asks for a height-only thumbnail, passing 0 as the width.
	            if (mediaItem.getHeight() > mediaItem.getWidth()) {
	                cell.imageUrl = VerveUtils.getThumbUrl(mediaItem, 0, cell.imageHeight, false);
	                isportrait[0] = true;
	            } else {
	                cell.imageUrl = VerveUtils.getThumbUrl(mediaItem, cell.imageWidth, cell.imageHeight, true);
	            }
        	}
        } else if (isSquarishViewSize(rowSpecs)){
            // With a fixed cellHeight the image spans the cell width at 4:3, otherwise it fills
            // the whole cell.
            if(cell.isCellHeight){
                cell.imageWidth = cell.width;
                cell.imageHeight =  (int) (cell.imageWidth / 4d * 3d);
            } else {
                cell.imageWidth = cell.width;
                cell.imageHeight =  cell.height;
            }
            cell.imageUrl = PatternViewHolderHelper.getCellImageURL(item, cell.imageWidth, cell.imageHeight, isportrait);

        } else {

            // With a fixed cellHeight the image is a square of the smaller cell side.
            if(cell.isCellHeight){
                cell.imageWidth = Math.min(cell.height, cell.width);
                cell.imageHeight =  Math.min(cell.height, cell.imageWidth);
            }else{
                cell.imageWidth = cell.width;
                cell.imageHeight =  cell.height;
            }

            cell.imageUrl = PatternViewHolderHelper.getCellImageURL(item, cell.imageWidth, cell.imageHeight, isportrait);
        }
        cell.hasImage = !TextUtils.isEmpty(cell.imageUrl);
        cell.isPortrait = isportrait[0];
        return cell;
    }
	/**
	 * Scans from startbit to the BitSet's allocated size, so a row counts as used when
	 * alwaysDrawHeader is set or any slot from its first column onward holds an image item.
	 */
	private boolean isHeaderPatternUsed(BitSet bitSet, LayoutHeaderRowSpecs headerRowSpecs, int startbit) {

		int n = bitSet.size();
		boolean used = false;
		for (int i = startbit; i < n; ++i) {
			if (bitSet.get(i) || headerRowSpecs.alwaysDrawHeader){
				used = true;
				break;
			}
		}
		return used;
	}
	private int getHeaderPatternColumnCount(ArrayList<LayoutHeaderRowSpecs> headerpattern) {
		int n = 0;
		for(LayoutHeaderRowSpecs headerRowSpecs : headerpattern){
			n += headerRowSpecs.numberOfColumns;
		}
		return n;
	}

	/**
	 * With isadd false, layout specs, CSS attributes, pattern cycle, header and repeat cells are
	 * all rebuilt; with isadd true, itemsIn holds only new items, which are appended to
	 * repeatItems.
	 */
	public void initPatternHandling(List<T> itemsIn, DisplayBlock block, boolean isadd, int screenLandscapeWidth, Context context) {


		// Copies the list so removing the load-more entry leaves the caller's list unchanged.
		List<T> items = new ArrayList<T>(itemsIn);
		T firstContent = null;
		int highlightPosition = -1;
		int size = items.size();
		if (size > 0){
			firstContent = items.get(0);
			// Only when the first item is a ContentItem is the last one checked, and dropped if it
			// is the load-more placeholder.
			if (firstContent instanceof ContentItem){
				ContentItem lastContent = (ContentItem) items.get(size - 1);
				if(NewsFragment.LOAD_MORE_ITEM_EXTERNAL_ID.equals(lastContent.getExternalId())){
					items.remove(size - 1);
					size -= 1;
				}
			}
		}

		showFeatureCell = block.getPartnerModuleId() != PartnerModules.SEARCH;


		int startTitlePos = 0;
		int startTitleArray = 0;
		int startreapeatPos = 0;
		if (!isadd) {
			currentLayoutSpecs = getLayoutSpecs(block);
			currentSectionCssAttrs = CssViewHelper.createCSSAttributes(block);


			// Repeat rows of 1 column (A) and 2 columns (B) give [A, B, B], so successive items
			// get A, B, B, A and so on.
			repeatCircularArray = new CircularList<LayoutRowSpecs>();
			ArrayList<LayoutRowSpecs> patterns = currentLayoutSpecs.getRepeatPattern();
			if (patterns != null) {
				for (LayoutRowSpecs rowSpecs : patterns) {
					int n = rowSpecs.numberOfColumns;
					for (int i = 0; i < n; ++i) {
						repeatCircularArray.add(rowSpecs);
					}
				}
			}

			// Falls back to the header rows as the repeat cycle when the block defines no repeat
			// pattern.
			if (repeatCircularArray.size() == 0) {
				ArrayList<LayoutHeaderRowSpecs> headerPattern = currentLayoutSpecs.getHeaderPattern();
				for (LayoutRowSpecs rowSpecs : headerPattern) {
					int n = rowSpecs.numberOfColumns;
					for (int i = 0; i < n; ++i) {
						repeatCircularArray.add(rowSpecs);
					}
				}
			}
			headerItems.clear();
			repeatItems.clear();
			headerPatternToUse.clear();
			if (showFeatureCell){
				int itemCount = items.size();
				T item;
				ArrayList<LayoutHeaderRowSpecs> headerpattern = currentLayoutSpecs.getHeaderPattern();
				int headerColumnCount = getHeaderPatternColumnCount(headerpattern);
				// Bit i is set when header slot i holds a MediaItem or a ContentItem with a
				// thumbnail.
				BitSet bitSet = new BitSet(headerColumnCount);

				int nc = headerColumnCount;
				for (int i = 0; i < nc; ++i) {
					if (i < itemCount) {
						item = items.get(i);
						if (item instanceof ContentItem) {
							ContentItem vcontent = (ContentItem) item;
							if(hasImage(vcontent)){
								bitSet.set(i);
							}
						} else if (item instanceof MediaItem){

							bitSet.set(i);
						}
					}
				}

				for (LayoutHeaderRowSpecs rowSpec : headerpattern) {
					if (isHeaderPatternUsed(bitSet, rowSpec, startTitlePos)) {
						headerPatternToUse.add(rowSpec);
					}
					// startTitlePos tracks the first slot of each header row, whether or not that
					// row was kept.
					startTitlePos += rowSpec.numberOfColumns;
				}

				//Setup the headerItems;

				int nPatternsUsed = headerPatternToUse.size();
				int firstItem = 0;
				// pos advances only through kept rows, so items that would have filled a dropped
				// row move into the next kept row. A row that runs out of items stops early.
				if ( nPatternsUsed > 0 && itemCount > 0) {
					CellSpecs cellSpecs;
					int pos = 0;
					int insideLoopPos;
					for (int i = 0; i < nPatternsUsed; ++i) {

						LayoutHeaderRowSpecs rowSpecs = headerPatternToUse.get(i);
						insideLoopPos = pos;
						for (int j = 0; j < rowSpecs.numberOfColumns; ++j) {
							//Check if array is dry already:
							if (pos >= itemCount) {
								pos += rowSpecs.numberOfColumns;
								break;
							}

							item = items.get(pos);
							cellSpecs = createCellSpecs(item, rowSpecs, screenLandscapeWidth, (highlightPosition - firstItem) == i, context);
							headerItems.add(cellSpecs);
							++pos;
						}
						pos = insideLoopPos + rowSpecs.numberOfColumns;
					}
				}
			}
		} else {
						// Continues the repeat cycle from where earlier items left off.
						startreapeatPos = repeatItems.size();
		}
		//Setup the rest of repeatItems starting from startTitleArray
		if (headerItems.size() == 0) {
			startTitleArray = 0;
		} else {
			startTitleArray = headerItems.size();
		}

		// On a rebuild, items already placed in header cells are skipped. For example, with 3
		// header cells, item 3 gets cycle position 0; on an add with 10 existing repeat cells, new
		// item 0 gets position 10.
		int startArray = isadd ? 0 : startTitleArray;
		int index = startTitleArray;
		for (int i = startArray; i < size; i++) {

			T  item = items.get(i);
			int pos = i + startreapeatPos - startArray;
			LayoutRowSpecs rowSpec = repeatCircularArray.get(pos);
			CellSpecs cellSpecs = createCellSpecs(item, rowSpec, screenLandscapeWidth, highlightPosition == index, context);

			repeatItems.add(cellSpecs);

			index++;
		}


	}

	/**
	 * Row types matched here get a side thumbnail sized by the thumbnail branch of
	 * createCellSpecs.
	 */
	private boolean isThumbnailView(LayoutRowSpecs rowSpecs) {
		return rowSpecs.cellType.equals("thumbnail-on-left") ||
				rowSpecs.cellType.equals("thumbnail-on-right") ||
				rowSpecs.cellType.equals("thumbnail-on-left-with-body") ||
				rowSpecs.cellType.equals("thumbnail-on-right-with-body");
	}

    private boolean isSquarishViewSize(LayoutRowSpecs rowSpecs) {
        return rowSpecs.cellType.equals("squarish-with-title-above") ||
                rowSpecs.cellType.equals("squarish-with-title-below");
    }


	/**
	 * Null until the first initPatternHandling call without isadd.
	 */
	public HashMap<String, String> getCurrentSectionCssAttrs() {
		return currentSectionCssAttrs;
	}
}
