package com.alnovan.droid.timesfree.v2.flexibleui.cssviews;

import com.vervewireless.capi.DisplayBlock;

import java.util.HashMap;

public class CssViewHelper {

	/**
	 * The block's values that [attribute=value] selectors match: id, name and type.
	 */
	public static HashMap<String, String> createCSSAttributes(DisplayBlock block) {
		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("id", String.valueOf(block.getId()));
		attributes.put("name", block.getName());
		attributes.put("type", block.getType());
		return attributes;
	}
}
