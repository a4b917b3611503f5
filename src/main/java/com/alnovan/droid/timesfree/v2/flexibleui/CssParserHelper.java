/*
 * Turns the stylesheet text into a flat list of entries. Each entry holds its selectors, its
 * declarations and the media condition of its enclosing block, if any. parse splits the text
 * around media blocks and passes each piece to addEntries, which builds selectors with
 * parseSelector. getStyle walks the list in order: it skips entries whose media condition fails
 * for the screen and merges the declarations of each entry that has a matching selector.
 */
package com.alnovan.droid.timesfree.v2.flexibleui;

import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the stylesheet into entries and answers the merged rules of the entries matching an element.
 * The syntax is described at the top of assets/flexibleui.css.
 */
public class CssParserHelper {

	private static final Pattern ENTRIES = Pattern.compile(Patterns.ENTRIES_PATTERN);
	private static final Pattern SELECTOR = Pattern.compile(Patterns.SELECTOR_PATTERN);
	private static final Pattern RULES = Pattern.compile(Patterns.RULES_PATTERN);
	private static final Pattern MEDIA = Pattern.compile(Patterns.MEDIA_PATTERN);
	private static final Pattern MEDIA_PROPERTIES = Pattern.compile(Patterns.MEDIA_PROPERTIES_PATTERN);

	/**
	 * media is null outside a media block. When a property repeats within one entry, rules keeps
	 * the last value.
	 */
	static class Entry {
		String media;
		ArrayList<CSSElement> selectors = new ArrayList<CSSElement>();
		HashMap<String, String> rules = new HashMap<String, String>();
	}

	/**
	 * Works on names only, so ScallingMode can call it while its constants are being created.
	 */
	public static ImageView.ScaleType getScaleTypeFromString(String name) {
		if ("scale-to-fill".equals(name)) {
			return ImageView.ScaleType.FIT_XY;
		} else if ("scale-aspect-fit".equals(name)) {
			return ImageView.ScaleType.FIT_CENTER;
		}
		return ImageView.ScaleType.CENTER_CROP;
	}

	static ArrayList<Entry> parse(String css) {
		ArrayList<Entry> entries = new ArrayList<Entry>();
		// Comments are removed first, lazily and across lines, so any braces inside them are never
		// counted or parsed.
		css = css.replaceAll("(?s)/\\*.*?\\*/", "");
		Matcher media = MEDIA.matcher(css);
		int pos = 0;
		while (media.find(pos)) {
			addEntries(css.substring(pos, media.start()), null, entries);
			// The block ends at the brace that closes the one opening it.
			int end = media.end();
			// Depth starts at 1 because the match already consumed the opening brace. For
			// remaining text a{c:d}}, depth rises to 2 and falls to 0 at the last brace. end then
			// sits just past that brace, and end - 1 is excluded from the block text.
			for (int depth = 1; depth > 0 && end < css.length(); end++) {
				char c = css.charAt(end);
				depth += c == '{' ? 1 : c == '}' ? -1 : 0;
			}
			addEntries(css.substring(media.end(), end - 1), media.group(1), entries);
			pos = end;
		}
		addEntries(css.substring(pos), null, entries);
		return entries;
	}

	private static void addEntries(String css, String media, List<Entry> entries) {
		Matcher matcher = ENTRIES.matcher(css);
		while (matcher.find()) {
			Entry entry = new Entry();
			entry.media = media;
			for (String selector : matcher.group(1).split(",")) {
				entry.selectors.add(parseSelector(selector));
			}
			// The appended semicolon ends a last declaration that was written without one.
			Matcher rules = RULES.matcher(matcher.group(2) + ";");
			while (rules.find()) {
				entry.rules.put(rules.group(1).trim(), rules.group(2).trim());
			}
			entries.add(entry);
		}
	}

	private static CSSElement parseSelector(String selector) {
		String type = null;
		String cssClass = null;
		HashMap<String, String> attributes = new HashMap<String, String>();
		Matcher matcher = SELECTOR.matcher(selector);
		while (matcher.find()) {
			String token = matcher.group();
			int bracket = token.indexOf('[');
			if (bracket >= 0) {
				String[] pair = token.substring(bracket + 1, token.length() - 1).split("=", 2);
				// [key=value] stores the value without surrounding quotes or spaces, so
				// [name='News'] gives News. A bare [key] stores an empty value, and only the first
				// = splits the pair.
				attributes.put(pair[0].trim(), pair.length > 1 ? pair[1].replaceAll("^[\"'\\s]+|[\"'\\s]+$", "") : "");
				token = token.substring(0, bracket);
			}
			// A later token of the same kind replaces an earlier one. Tokens starting with : are
			// skipped and never constrain matching.
			if (token.startsWith(".")) {
				cssClass = token.substring(1);
			} else if (!token.startsWith(":")) {
				type = token;
			}
		}
		CSSElement element = CSSElement.createWithClass(type, cssClass);
		element.attributes = attributes;
		return element;
	}

	/**
	 * Rules of every matching entry, in stylesheet order: a later entry overrides an earlier one.
	 */
	static HashMap<String, String> getStyle(List<Entry> entries, String type, String cssClass,
			Map<String, String> attributes, DisplayMetrics metrics) {
		HashMap<String, String> style = new HashMap<String, String>();
		for (Entry entry : entries) {
			if (entry.media != null && !isMediaMatching(entry.media, metrics)) {
				continue;
			}
			for (CSSElement selector : entry.selectors) {
				if (isMatching(selector, type, cssClass, attributes)) {
					// The break applies an entry once even when several of its selectors match.
					// Since later entries override earlier ones, .a{color:red} followed by
					// view{color:blue} gives blue for a view of class a.
					style.putAll(entry.rules);
					break;
				}
			}
		}
		return style;
	}

	private static boolean isMatching(CSSElement selector, String type, String cssClass, Map<String, String> attributes) {
		// A null or * type matches any element, and so does a null class. Every attribute the
		// selector asks for must be present with an equal value, so a null map fails only
		// selectors that have attributes.
		if (selector.getType() != null && !"*".equals(selector.getType()) && !selector.getType().equals(type)) {
			return false;
		}
		if (selector.getCssClass() != null && !selector.getCssClass().equals(cssClass)) {
			return false;
		}
		for (Map.Entry<String, String> attribute : selector.attributes.entrySet()) {
			if (attributes == null || !attribute.getValue().equals(attributes.get(attribute.getKey()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares each (min|max)-(width|height) in dp with the screen's size in dp.
	 */
	private static boolean isMediaMatching(String media, DisplayMetrics metrics) {
		Matcher matcher = MEDIA_PROPERTIES.matcher(media);
		while (matcher.find()) {
			// Only digits and dots are kept, so 600dp gives 600. A screen 1080 pixels wide at
			// density 2.625 is about 411 dp: min-width 600 fails and max-width 600 holds. All
			// conditions must hold, and a condition with none matches.
			float value = Float.parseFloat(matcher.group(2).replaceAll("[^0-9.]", ""));
			String property = matcher.group(1);
			float size = (property.endsWith("width") ? metrics.widthPixels : metrics.heightPixels) / metrics.density;
			if (property.startsWith("min") ? size < value : size > value) {
				return false;
			}
		}
		return true;
	}
}
