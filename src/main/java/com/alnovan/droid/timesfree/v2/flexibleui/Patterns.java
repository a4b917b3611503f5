/*
 * Regular expressions for CSS-like text: selector-and-body entries, single selectors,
 * property-value rules, @media headers, and min/max width and height conditions.
 */
package com.alnovan.droid.timesfree.v2.flexibleui;

public class Patterns {

	public static final String ENTRIES_PATTERN = "([^{]+)[{]([^}]+)[}]";
	public static final String SELECTOR_PATTERN = "[.:]?[\\w-*]+(?:\\[[^\\]]+\\])?";
	public static final String RULES_PATTERN = "\\s*([^:{}]+)\\s*[:]\\s*([^;{}]+)\\s*[;{}]\\s*";
	public static final String MEDIA_PATTERN = "@media ([^{]*)[{]";
	public static final String MEDIA_PROPERTIES_PATTERN = "(min-width|max-width|min-height|max-height):\\s*([^)]+)";

}
