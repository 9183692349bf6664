/*
 * Null-tolerant string helpers: safeValueOf turns null into "", and the two case helpers change
 * only the first character, so "total" becomes "Total", while null or "" come back as given.
 */
package com.gallavik.meets.utils;

public class StringUtils {

	/**
	 * Like String.valueOf, but null gives "".
	 */
	public static String safeValueOf(Object value) {
		return value == null ? "" : String.valueOf(value);
	}

	public static String toUpperCaseFirst(String text) {
		if (text == null || text.length() == 0) return text;
		return text.substring(0, 1).toUpperCase() + text.substring(1);
	}

	public static String toLowerCaseFirst(String text) {
		if (text == null || text.length() == 0) return text;
		return text.substring(0, 1).toLowerCase() + text.substring(1);
	}
}
