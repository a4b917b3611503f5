/*
 * Holds a list layout as header rows and repeat rows, as built by FlexibleUiHandler. Both lists
 * are kept as passed, not copied, so later changes to them show through.
 */
package com.alnovan.droid.timesfree.v2.flexibleui;

import java.util.ArrayList;

public class LayoutSpecs {

	private ArrayList<LayoutHeaderRowSpecs> headerPattern;
	private ArrayList<LayoutRowSpecs> repeatPattern;

	public LayoutSpecs(ArrayList<LayoutHeaderRowSpecs> headerPattern, ArrayList<LayoutRowSpecs> repeatPattern) {
		this.headerPattern = headerPattern;
		this.repeatPattern = repeatPattern;
	}

	public ArrayList<LayoutHeaderRowSpecs> getHeaderPattern() {
		return headerPattern;
	}

	public ArrayList<LayoutRowSpecs> getRepeatPattern() {
		return repeatPattern;
	}
}
