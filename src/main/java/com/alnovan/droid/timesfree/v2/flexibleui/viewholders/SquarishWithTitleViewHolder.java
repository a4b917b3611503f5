/*
 * A cell with title, image, badges and an optional date, whose title can be moved to the top of
 * the cell when the holder is built.
 */
package com.alnovan.droid.timesfree.v2.flexibleui.viewholders;

import android.view.View;
import android.view.ViewGroup;

import com.vervewireless.capi.ContentItem;
import com.vervewireless.capi.DisplayBlock;
import com.alnovan.droid.timesfree.v2.VerveFragmentActivity;
import com.alnovan.droid.timesfree.v2.flexibleui.PatternViewsHandler;

public class SquarishWithTitleViewHolder extends VerveViewHolder {

	/**
	 * With titleAbove, the title is detached and re-added at index 0 of the root, so it is laid
	 * out and drawn first; this needs itemView to be a ViewGroup and the title to be its direct
	 * child.
	 */
	public SquarishWithTitleViewHolder(View itemView, boolean titleAbove) {
		super(itemView);
		if (titleAbove) {
			ViewGroup root = (ViewGroup) itemView;
			root.removeView(title);
			root.addView(title, 0);
		}
	}

	/**
	 * No body text is passed, so any body view in the layout is hidden.
	 */
	public void init(ContentItem item, DisplayBlock displayBlock, PatternViewsHandler.CellSpecs cellSpecs,
			boolean showGallery, boolean showVideo, boolean showPubDate, VerveFragmentActivity activity) {
		bind(item, cellSpecs, item.getTitle(), null, showGallery, showVideo, showPubDate);
	}
}
