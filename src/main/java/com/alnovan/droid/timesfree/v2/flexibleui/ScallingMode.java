/*
 * Maps CSS-style image scaling names to ImageView scale types, and each constant resolves its
 * ScaleType through CssParserHelper when it is constructed.
 */
package com.alnovan.droid.timesfree.v2.flexibleui;

import android.widget.ImageView;

public enum ScallingMode {

	FIT_XY("scale-to-fill"),
	FIT_CENTER("scale-aspect-fit"),
	CENTER_CROP("scale-aspect-fill");

	private String name;
	private ImageView.ScaleType value;

	private ScallingMode(String name){
		this.name = name;
		this.value = CssParserHelper.getScaleTypeFromString(name);
	}

	public ImageView.ScaleType getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	/**
	 * Unknown or null names fall back to CENTER_CROP.
	 */
	public static ScallingMode mode(String name){
		ScallingMode mode = CENTER_CROP;
		if ("scale-to-fill".equals(name)) {
			mode = FIT_XY;
		} else if ("scale-aspect-fit".equals(name)){
			mode = FIT_CENTER;
		} else if ("scale-aspect-fill".equals(name)){
			mode = CENTER_CROP;
		}
		return mode;
	}

}
