/*
 * Pulls the color and category entries out of an annotation map, returning null when the map is
 * null or lacks that entry.
 */
package com.alnovan.droid.timesfree.ads;

import java.util.Map;

/**
 * Reads values from a content item's annotation object.
 */
public class VerveAdUtils {

    public static String extractColorValue(Map<String, String> annotation) {
        return annotation != null ? annotation.get("color") : null;
    }

    public static String extractCategoryValue(Map<String, String> annotation) {
        return annotation != null ? annotation.get("category") : null;
    }
}
