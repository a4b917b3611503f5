package com.alnovan.droid.timesfree.v2.flexibleui;

public class LayoutRowSpecs {

	public int numberOfColumns = 1;
	/**
	 * In dip. 0 means the height follows ratioWidth:ratioHeight, a negative value wraps the content.
	 */
	public int cellHeight;
	public double ratioWidth = 16;
	public double ratioHeight = 9;
	public String cellType;

	/**
	 * The view type an item of this cell type is shown with when it has no image.
	 */
	public static int getTextOnlyComplementViewType(String cellType) {
		switch (PatternViewHolderHelper.ViewType.viewType(cellType)) {
		case 3:
		case 5:
		case 11:
		case 16:
			return 8;
		case 10:
		case 12:
		case 13:
		case 20:
			return 20;
		case 9:
			return 9;
		default:
			return 7;
		}
	}
}
