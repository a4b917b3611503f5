package com.alnovan.droid.timesfree.v2.flexibleui;

public class LayoutHeaderRowSpecs extends LayoutRowSpecs {

	/**
	 * Draws the row even when none of its items has an image.
	 */
	public boolean alwaysDrawHeader;
}
