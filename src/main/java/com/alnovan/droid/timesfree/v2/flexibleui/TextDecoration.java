/*
 * Holds a text-decoration string. Only "underline" maps to Paint.UNDERLINE_TEXT_FLAG, and anything
 * else leaves the value 0, meaning no paint flag.
 */
package com.alnovan.droid.timesfree.v2.flexibleui;

import android.graphics.Paint;

public class TextDecoration {

	private String strValue;
	private int value;

	private static final String UNDERLINE = "underline";

	public TextDecoration(String decoration) {

		strValue = decoration;
		if (UNDERLINE.equals(decoration)) {
			value = Paint.UNDERLINE_TEXT_FLAG;
		}

	}

	public int getValue() {
		return value;
	}

	public String getStringValue(){
		return strValue;
	}
}
