/*
 * Maps a layout cell type to an integer view type, and that view type to a holder with an inflated
 * cell layout. It also builds a cell's thumbnail URL and its shortened body text. Layout rows name
 * cell types, ViewType.viewType turns them into numbers, and getViewHolder builds the holder for
 * each number. The numbers are the value fields, not ordinals. The switches here and in
 * LayoutRowSpecs use them as literals, so they must stay unchanged.
 */
package com.alnovan.droid.timesfree.v2.flexibleui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vervewireless.capi.ContentItem;
import com.vervewireless.capi.MediaItem;
import com.alnovan.droid.timesfree.R;
import com.alnovan.droid.timesfree.v2.VerveUtils;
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

public class PatternViewHolderHelper {

	public enum ViewType {
		TITLE_OVER_PHOTO(0, "title-over-photo"),
		TITLE_BELOW_PHOTO(1, "title-below-photo"),
		THUMBNAIL_ON_LEFT(2, "thumbnail-on-left"),
		THUMBNAIL_ON_LEFT_WITH_BODY(3, "thumbnail-on-left-with-body"),
		THUMBNAIL_ON_RIGHT(4, "thumbnail-on-right"),
		THUMBNAIL_ON_RIGHT_WITH_BODY(5, "thumbnail-on-right-with-body"),
		PHOTO_ONLY(6, "photo-only"),
		TEXT_ONLY(7, "text-only"),
		TEXT_ONLY_WITH_BODY(8, "text-only-with-body"),
		TEXT_ONLY_TALL_WITH_BODY(9, "text-only-tall-with-body"),
		TITLE_OVER_PHOTO_UNDERLINED_DETAILS(10, "title-over-photo-underlined-details"),
		TALL_WITH_BODY(11, "tall-with-body"),
		TITLE_OVER_PHOTO_UNDERLINED(12, "title-over-photo-underlined"),
		TITLE_BELOW_PHOTO_UNDERLINED_DETAILS(13, "title-below-photo-underlined-details"),
		SQUARISH_WITH_TITLE_ABOVE(14, "squarish-with-title-above"),
		SQUARISH_WITH_TITLE_BELOW(15, "squarish-with-title-below"),
		BODY_BELOW_PHOTO(16, "body-below-photo"),
		/**
		 * The three entries with a null cell type are never returned by viewType and can only be
		 * requested by number: LOAD_MORE 17, NO_MORE 18 and SEARCH_ONLINE 19.
		 */
		LOAD_MORE(17, null),
		NO_MORE(18, null),
		SEARCH_ONLINE(19, null),
		TEXT_ONLY_WITH_BODY_UNDERLINED(20, "text-only-with-body-underlined");

		private final int value;
		private final String cellType;

		ViewType(int value, String cellType) {
			this.value = value;
			this.cellType = cellType;
		}

		/**
		 * Unknown cell types are shown as text only.
		 */
		public static int viewType(String cellType) {
			// This is a linear scan over all constants, and the null check skips the entries
			// without a cell type. A null or unknown name, such as photo-left, gives TEXT_ONLY 7.
			for (ViewType type : values()) {
				if (type.cellType != null && type.cellType.equals(cellType)) {
					return type.value;
				}
			}
			return TEXT_ONLY.value;
		}
	}

	public static VerveViewHolder getViewHolder(ViewGroup parent, int viewType) {
		// Several view types share a layout file and differ only in their holder, while 10 and 13
		// share a holder with different layouts. 7 and any unknown number reach the default
		// text-only holder.
		switch (viewType) {
		case 0:
			return new TitleOverPhotoViewHolder(inflate(parent, R.layout.cell_photo_title_over));
		case 6:
			return new PhotoOnlyViewHolder(inflate(parent, R.layout.cell_photo_title_over));
		case 10:
			return new TitleOverPhotoUnderlinedDetailsViewHolder(inflate(parent, R.layout.cell_photo_title_over));
		case 13:
			return new TitleOverPhotoUnderlinedDetailsViewHolder(inflate(parent, R.layout.cell_photo_text));
		case 12:
			return new TitleOverPhotoViewUnderlinedHolder(inflate(parent, R.layout.cell_photo_title_over));
		case 1:
			return new TitleBelowPhotoViewHolder(inflate(parent, R.layout.cell_photo_text));
		case 11:
			return new TallWithBodyViewHolder(inflate(parent, R.layout.cell_photo_text));
		case 14:
		case 15:
			// One holder serves both squarish types; the flag is true only for 14,
			// squarish-with-title-above.
			return new SquarishWithTitleViewHolder(inflate(parent, R.layout.cell_photo_text), viewType == 14);
		case 16:
			return new BodyBelowPhotoViewHolder(inflate(parent, R.layout.cell_photo_text));
		case 2:
			return new ThumbnailViewHolder(inflate(parent, R.layout.cell_thumbnail_left));
		case 4:
			return new ThumbnailViewHolder(inflate(parent, R.layout.cell_thumbnail_right));
		case 3:
			return new ThumbnailWithBodyViewHolder(inflate(parent, R.layout.cell_thumbnail_left));
		case 5:
			return new ThumbnailWithBodyViewHolder(inflate(parent, R.layout.cell_thumbnail_right));
		case 8:
			return new TextOnlyWithBodyViewHolder(inflate(parent, R.layout.cell_text));
		case 9:
			return new TextOnlyTallWithBodyViewHolder(inflate(parent, R.layout.cell_text));
		case 20:
			return new TextOnlyWithBodyUnderlinedViewHolder(inflate(parent, R.layout.cell_text));
		case 17:
		case 18:
			return new InfoItemViewHolder(inflate(parent, R.layout.cell_info));
		case 19:
			return new SearchOnlineViewHolder(inflate(parent, R.layout.cell_info));
		default:
			return new TextOnlyViewHolder(inflate(parent, R.layout.cell_text));
		}
	}

	private static View inflate(ViewGroup parent, int layout) {
		// The view is inflated against the parent to get its layout params but is not attached. A
		// RecyclerView holder's view must not already have a parent.
		return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
	}

	/**
	 * Portrait media ask only for the height and set isPortrait[0]. Null when the item has no media.
	 */
	public static <T> String getCellImageURL(T item, int width, int height, boolean[] isPortrait) {
		MediaItem media = null;
		// A ContentItem contributes its first media item with a thumbnail URL. A MediaItem is used
		// directly, and any other item gives null.
		if (item instanceof ContentItem) {
			media = VerveUtils.getMediaItemWithThumbUrl((ContentItem) item);
		} else if (item instanceof MediaItem) {
			media = (MediaItem) item;
		}
		if (media == null) {
			return null;
		}
		// A 600 by 800 media item is portrait, so the URL asks only for the height, without
		// cropping. 800 by 600 or a square asks for both sizes, cropped. isPortrait[0] is only
		// ever set, never cleared, so the caller must pass it as false.
		if (media.getHeight() > media.getWidth()) {
			isPortrait[0] = true;
			return VerveUtils.getThumbUrl(media, 0, height, false);
		}
		return VerveUtils.getThumbUrl(media, width, height, true);
	}

	public static String getBodyText(ContentItem item, PatternViewsHandler.CellSpecs cellSpecs, int maxChars) {
		String body = item.getPlainBody();
		if (body != null && body.length() > maxChars) {
			// The body is cut to maxChars, trimmed, and given an ellipsis, so maxChars 5 turns
			// Hello world into Hello…. A body of maxChars or fewer characters, or null, is
			// returned as is.
			body = body.substring(0, maxChars).trim() + "\u2026";
		}
		return body;
	}
}
