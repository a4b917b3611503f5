/*
 * Shows one of two string resources as the row's title, toggles the cellProgress view to match,
 * and refuses clicks.
 */
package com.alnovan.droid.timesfree.v2.flexibleui.viewholders;

import android.view.View;

import com.alnovan.droid.timesfree.R;

/**
 * The load-more / no-more row at the end of the list.
 */
public class InfoItemViewHolder extends VerveViewHolder {

	private final View progress;

	public InfoItemViewHolder(View itemView) {
		super(itemView);
		progress = itemView.findViewById(R.id.cellProgress);
	}

	/**
	 * With isNoMore true the progress view is hidden and cell_no_more is shown; with false it is
	 * visible and cell_loading_more is shown; title is used without a null check.
	 */
	public void init(boolean isNoMore) {
		progress.setVisibility(isNoMore ? View.GONE : View.VISIBLE);
		title.setText(isNoMore ? R.string.cell_no_more : R.string.cell_loading_more);
	}

	@Override
	public boolean isClickable() {
		return false;
	}
}
