/*
 * A list cell that fills the item's title, its shortened body text, the image and the gallery and
 * video badges as asked.
 */
package com.alnovan.droid.timesfree.v2.flexibleui.viewholders;

import android.view.View;

import com.vervewireless.capi.ContentItem;
import com.alnovan.droid.timesfree.v2.flexibleui.PatternViewsHandler;

public class BodyBelowPhotoViewHolder extends VerveViewHolder {

	public BodyBelowPhotoViewHolder(View itemView) {
		super(itemView);
	}

	/**
	 * The date is passed as shown only when showPubDate is true and isGallery is false, so gallery
	 * rows never show it.
	 */
	public void init(ContentItem item, PatternViewsHandler.CellSpecs cellSpecs,
			boolean showGallery, boolean showVideo, boolean showPubDate, boolean isGallery) {
		bind(item, cellSpecs, item.getTitle(), bodyOf(item, cellSpecs), showGallery, showVideo, showPubDate && !isGallery);
	}
}
