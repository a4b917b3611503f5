/*
 * Fills the title, the image and its badges with no body; whether the date shows depends on both
 * showPubDate and isGallery.
 */
package com.alnovan.droid.timesfree.v2.flexibleui.viewholders;

import android.view.View;

import com.vervewireless.capi.ContentItem;
import com.alnovan.droid.timesfree.v2.flexibleui.PatternViewsHandler;

public class TitleBelowPhotoViewHolder extends VerveViewHolder {

	public TitleBelowPhotoViewHolder(View itemView) {
		super(itemView);
	}

	/**
	 * Example: showPubDate true with isGallery true passes false, so the date view is hidden.
	 */
	public void init(ContentItem item, PatternViewsHandler.CellSpecs cellSpecs,
			boolean showGallery, boolean showVideo, boolean showPubDate, boolean isGallery) {
		// gallery lists show no date
		bind(item, cellSpecs, item.getTitle(), null, showGallery, showVideo, showPubDate && !isGallery);
	}
}
