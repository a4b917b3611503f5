/*
 * Works like the other image cells, except that the caller supplies the body text, so its length
 * is not capped here through bodyOf.
 */
package com.alnovan.droid.timesfree.v2.flexibleui.viewholders;

import android.view.View;

import com.vervewireless.capi.ContentItem;
import com.alnovan.droid.timesfree.v2.flexibleui.PatternViewsHandler;

public class ThumbnailWithBodyViewHolder extends VerveViewHolder {

	public ThumbnailWithBodyViewHolder(View itemView) {
		super(itemView);
	}

	/**
	 * A null or empty bodyText hides the body view.
	 */
	public void initWithBody(ContentItem item, PatternViewsHandler.CellSpecs cellSpecs, String bodyText,
			boolean showGallery, boolean showVideo, boolean showPubDate) {
		bind(item, cellSpecs, item.getTitle(), bodyText, showGallery, showVideo, showPubDate);
	}
}
