/*
 * A cell that shows only the image and its gallery and video badges; title and body are passed as
 * null and the date as off, so those views are hidden.
 */
package com.alnovan.droid.timesfree.v2.flexibleui.viewholders;

import android.view.View;

import com.vervewireless.capi.ContentItem;
import com.alnovan.droid.timesfree.v2.flexibleui.PatternViewsHandler;

public class PhotoOnlyViewHolder extends VerveViewHolder {

	public PhotoOnlyViewHolder(View itemView) {
		super(itemView);
	}

	public void init(ContentItem item, PatternViewsHandler.CellSpecs cellSpecs,
			boolean showGallery, boolean showVideo) {
		bind(item, cellSpecs, null, null, showGallery, showVideo, false);
	}
}
