/*
 * Fills title, shortened body, image with badges and an optional date, and shows the cellDivider
 * from construction on.
 */
package com.alnovan.droid.timesfree.v2.flexibleui.viewholders;

import android.view.View;

import com.vervewireless.capi.ContentItem;
import com.alnovan.droid.timesfree.v2.flexibleui.PatternViewsHandler;

public class TitleOverPhotoUnderlinedDetailsViewHolder extends VerveViewHolder {

	/**
	 * The divider is made visible once here; the layout must hold cellDivider or this line throws
	 * a NullPointerException.
	 */
	public TitleOverPhotoUnderlinedDetailsViewHolder(View itemView) {
		super(itemView);
		divider.setVisibility(View.VISIBLE);
	}

	public void init(ContentItem item, PatternViewsHandler.CellSpecs cellSpecs,
			boolean showGallery, boolean showVideo, boolean showPubDate) {
		bind(item, cellSpecs, item.getTitle(), bodyOf(item, cellSpecs), showGallery, showVideo, showPubDate);
	}
}
