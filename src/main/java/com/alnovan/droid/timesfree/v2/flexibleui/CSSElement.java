package com.alnovan.droid.timesfree.v2.flexibleui;

import java.util.HashMap;

/**
 * A styled element: a type ("view", "section", "layout") and a class. As a parsed selector it also
 * holds the [attribute=value] pairs it requires.
 */
public class CSSElement {

	private String type;
	private String cssClass;
	HashMap<String, String> attributes = new HashMap<String, String>();

	public static CSSElement createWithClass(String type, String cssClass) {
		CSSElement element = new CSSElement();
		element.type = type;
		element.cssClass = cssClass;
		return element;
	}

	public String getType() {
		return type;
	}

	public String getCssClass() {
		return cssClass;
	}
}
