/*
 * A cell that fills title, shortened body text, image, badges and an optional date from the item.
 */
package com.alnovan.droid.timesfree.v2.flexibleui.viewholders;

import android.view.View;

import com.vervewireless.capi.ContentItem;
import com.vervewireless.capi.DisplayBlock;
import com.alnovan.droid.timesfree.v2.VerveFragmentActivity;
import com.alnovan.droid.timesfree.v2.flexibleui.PatternViewsHandler;

public class TallWithBodyViewHolder extends VerveViewHolder {

	public TallWithBodyViewHolder(View itemView) {
		super(itemView);
	}

	/**
	 * The body comes from bodyOf and is capped by the news_list_tablet_textviewBody_numMaxChars
	 * resource; an empty result hides the body view.
	 */
	public void init(ContentItem item, DisplayBlock displayBlock, PatternViewsHandler.CellSpecs cellSpecs,
			boolean showGallery, boolean showVideo, boolean showPubDate, VerveFragmentActivity activity) {
		bind(item, cellSpecs, item.getTitle(), bodyOf(item, cellSpecs), showGallery, showVideo, showPubDate);
	}
}
