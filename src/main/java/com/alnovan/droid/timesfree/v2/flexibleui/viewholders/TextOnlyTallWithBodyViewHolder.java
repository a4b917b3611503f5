/*
 * A text row with title, shortened body and an optional date; the gallery and video badges are
 * always off.
 */
package com.alnovan.droid.timesfree.v2.flexibleui.viewholders;

import android.view.View;

import com.vervewireless.capi.ContentItem;
import com.vervewireless.capi.DisplayBlock;
import com.alnovan.droid.timesfree.v2.VerveFragmentActivity;
import com.alnovan.droid.timesfree.v2.flexibleui.PatternViewsHandler;

public class TextOnlyTallWithBodyViewHolder extends VerveViewHolder {

	public TextOnlyTallWithBodyViewHolder(View itemView) {
		super(itemView);
	}

	/**
	 * Both badges are passed as false; if the layout still has an image, it is loaded anyway and
	 * both overlays are set to GONE.
	 */
	public void initTall(ContentItem item, DisplayBlock displayBlock, PatternViewsHandler.CellSpecs cellSpecs,
			boolean showPubDate, VerveFragmentActivity activity) {
		bind(item, cellSpecs, item.getTitle(), bodyOf(item, cellSpecs), false, false, showPubDate);
	}
}
