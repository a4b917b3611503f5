/*
 * Shows the item title and, when asked, its date; no body and no badges are bound.
 */
package com.alnovan.droid.timesfree.v2.flexibleui.viewholders;

import android.view.View;

import com.vervewireless.capi.ContentItem;
import com.alnovan.droid.timesfree.v2.flexibleui.PatternViewsHandler;

public class TextOnlyViewHolder extends VerveViewHolder {

	public TextOnlyViewHolder(View itemView) {
		super(itemView);
	}

	public void init(ContentItem item, PatternViewsHandler.CellSpecs cellSpecs, boolean showPubDate) {
		bind(item, cellSpecs, item.getTitle(), null, false, false, showPubDate);
	}
}
