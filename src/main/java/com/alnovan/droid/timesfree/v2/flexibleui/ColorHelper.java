package com.alnovan.droid.timesfree.v2.flexibleui;

import android.graphics.Color;

public class ColorHelper {

	/**
	 * Accepts what Color.parseColor does ("#RRGGBB", "#AARRGGBB", names like "red"); anything else gives
	 * defaultColor.
	 */
	public static int getColor(String colorString, int defaultColor) {
		try {
			return Color.parseColor(colorString);
		} catch (IllegalArgumentException e) {
			return defaultColor;
		}
	}
}
