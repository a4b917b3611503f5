/*
 * Hides its cellProgress view once at construction and shows the cell_search_online string as the
 * row title.
 */
package com.alnovan.droid.timesfree.v2.flexibleui.viewholders;

import android.view.View;

import com.vervewireless.capi.ContentItem;
import com.alnovan.droid.timesfree.R;
import com.alnovan.droid.timesfree.v2.flexibleui.PatternViewsHandler;

public class SearchOnlineViewHolder extends VerveViewHolder {

	public SearchOnlineViewHolder(View itemView) {
		super(itemView);
		itemView.findViewById(R.id.cellProgress).setVisibility(View.GONE);
	}

	public void init(ContentItem item, PatternViewsHandler.CellSpecs cellSpecs) {
		// The layout must contain cellTitle, because title is used here without a null check.
		title.setText(R.string.cell_search_online);
	}
}
