/*
 * Supplies LayoutSpecs for a display block, plus a default set of specs.
 */
package com.alnovan.droid.timesfree.v2.flexibleui;

import com.vervewireless.capi.DisplayBlock;

public interface PatternViewsHandlerAdapter {

	public LayoutSpecs getLayoutSpecs(DisplayBlock block);
	public LayoutSpecs getDefaultLayoutSpecs();

}
