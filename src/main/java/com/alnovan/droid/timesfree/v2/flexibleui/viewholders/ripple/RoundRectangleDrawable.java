/*
 * A GradientDrawable with a solid fill, rounded corners of the given radius in pixels and an
 * outline stroke.
 */
package com.alnovan.droid.timesfree.v2.flexibleui.viewholders.ripple;

import android.graphics.drawable.GradientDrawable;

public class RoundRectangleDrawable extends GradientDrawable {

	public RoundRectangleDrawable(int color, int radius, int strokeColor, int strokeWidth) {
		setColor(color);
		setCornerRadius(radius);
		// GradientDrawable.setStroke takes the width first, so the constructor's color-then-width
		// order is swapped here.
		setStroke(strokeWidth, strokeColor);
	}
}
