/*
 * Chooses a character index in an HTML article body where a middle ad can be inserted, close to a
 * requested percentage of the body's length. Bodies shorter than 250 characters get -1. Otherwise
 * a break point is searched for in windows of growing width around that percentage. The result is
 * then moved past any a, blockquote or script element it falls inside, checked in that order.
 */
package com.alnovan.droid.timesfree.v2.detailshandling;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiddleAdInjectionPosHandler {
    private String body;
    /**
     * Bodies shorter than this many characters get no injection position.
     */
    private static final int BODY_LENGTH_LIMIT = 250;

    public MiddleAdInjectionPosHandler(String body) {
        this.body = body;
    }

    public int getInjectionPositionForPercentage(int percentage) {
        int position;
        if (this.body.length() < BODY_LENGTH_LIMIT) {
            position = -1;
        } else {
            position = this.getInjectionPositionForPercentageInternal(percentage);
            // Each adjustment starts from the previous result, so a position moved past a closing
            // a tag can then move past an enclosing closing blockquote tag.
            position = this.getSpecificTagPosition("<a", "</a>", position);
            position = this.getSpecificTagPosition("<blockquote", "</blockquote>", position);
            position = this.getSpecificTagPosition("<script", "</script>", position);
        }

        return position;
    }

    // Finds a break point near the given percentage of the body, preferring paragraph ends,
    // then paragraph starts, tables, line breaks and finally spaces.
    private int getInjectionPositionForPercentageInternal(int percentage) {
        // Bodies under 10 characters or percentages below 5 give position 0. Percentages above 95
        // give the body's end.
        int result = 0;
        if (this.body.length() >= 10 && percentage >= 5) {
            result = this.body.length();
            if (percentage <= 95) {
                int stepSize;
                StringRange searchRange;
                // Windows widen from 10 to 50 percent of the body in steps of 10, each centred on
                // the target. The first match in the narrowest window that has one is used.
                for(stepSize = 10; stepSize <= 50; stepSize += 10) {
                    searchRange = this.rangeForPercentage(percentage, stepSize);
                    StringRange range = this.getRangeOfString(searchRange, "<[/]p>");
                    if (range != null) {
                        // Matches a closing paragraph tag, and returns the position just after it.
                        return range.location + range.length;
                    }
                }

                for(stepSize = 10; stepSize <= 50; stepSize += 10) {
                    searchRange = this.rangeForPercentage(percentage, stepSize);
                    StringRange range = this.getRangeOfString(searchRange, "<p");
                    if (range != null) {
                        // An opening paragraph tag returns its start, so the ad lands before that
                        // paragraph.
                        return range.location;
                    }
                }

                // Tables are searched over the whole body, not a window. The nearer of the table's
                // start or end to the target is chosen. Example: a 1000-character body at 50
                // percent gives target 500, so a table spanning 420 to 700 yields 420.
                searchRange = new StringRange(0, result);
                StringRange tableRange = this.getRangeOfString(searchRange, "<table.*<[/]table>");
                if (tableRange != null) {
                    int preferredPosition = this.rangeForPercentage(percentage, 0).location;
                    int rangeStart = tableRange.location;
                    int rangeEnd = tableRange.end;
                    if (Math.abs(preferredPosition - rangeStart) < Math.abs(preferredPosition - rangeEnd)) {
                        result = rangeStart;
                    } else {
                        result = rangeEnd;
                    }

                    return result;
                }

                for(stepSize = 10; stepSize <= 50; stepSize += 10) {
                    searchRange = this.rangeForPercentage(percentage, stepSize);
                    StringRange range = this.getRangeOfString(searchRange, "<br\\s*[/]?>");
                    if (range != null) {
                        return range.location + range.length;
                    }
                }

                for(stepSize = 10; stepSize <= 50; stepSize += 10) {
                    searchRange = this.rangeForPercentage(percentage, stepSize);
                    StringRange range = this.getRangeOfString(searchRange, " ");
                    if (range != null) {
                        return range.location + range.length;
                    }
                }

                // With no break point found, falls back to the exact percentage offset.
                StringRange rangeRet = this.rangeForPercentage(percentage, 0);
                if (rangeRet != null) {
                    return rangeRet.location;
                }

                result = this.body.length();
            }
        }

        return result;
    }

    // Moves the position past the closing tag if it lies inside an open tag of the given kind.
    private int getSpecificTagPosition(String tagStartIn, String tagEndIn, int position) {
        if (position != -1) {
            int openingTagIndex = this.body.indexOf(tagStartIn, position);
            int closingTagIndex = this.body.indexOf(tagEndIn, position);
            if (closingTagIndex != -1 && (closingTagIndex < openingTagIndex || openingTagIndex == -1)) {
                position = closingTagIndex + tagEndIn.length();
            }
        }

        return position;
    }

    /**
     * Returns a window that starts half the tolerance before the percentage and is tolerance
     * percent wide, clamped to the body. Example: length 1000, percentage 50 and tolerance 10 give
     * a start of 45 percent, so characters 450 to 550. Tolerance 0 gives an empty range at 500.
     */
    private StringRange rangeForPercentage(int percentage, int tolerance) {
        tolerance = Math.min(100, Math.max(0, tolerance));
        int start = Math.min(100, Math.max(0, percentage - tolerance / 2));
        int bodyLength = this.body.length();
        int startIndex = (int)(bodyLength * (float)start / 100);
        int tolLength = (int)(bodyLength * (float)tolerance / 100);
        int allowedStart = Math.min(startIndex, bodyLength);
        int allowedLength = Math.min(bodyLength - allowedStart, tolLength);
        return new StringRange(allowedStart, allowedStart + allowedLength);
    }

    /**
     * Compiles the pattern case-insensitively on every call, so uppercase tags also match. Returns
     * the first match inside the window as start and end indices, or null when there is none.
     */
    private StringRange getRangeOfString(StringRange searchRange, String pattern) {
        // Matching is confined to the given region.
        Matcher matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(this.body).region(searchRange.location, searchRange.end);
        return matcher.find() ? new StringRange(matcher.start(), matcher.end()) : null;
    }

    /**
     * Range with an inclusive location and an exclusive end; its length is computed once in the
     * constructor.
     */
    private static class StringRange {
        public int location;
        public int length;
        private int end;

        public StringRange(int location, int end) {
            this.location = location;
            this.end = end;
            this.length = end - location;
        }
    }
}
