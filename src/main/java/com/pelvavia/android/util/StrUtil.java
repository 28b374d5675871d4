/*
 * String helpers shared across the SDK: emptiness and equality tests that accept null, joining and
 * splitting on fixed separators, UTC ISO 8601 time text, and composite keys. codeKey joins ids
 * with a private separator, and the decode methods split on that same separator, so only keys made
 * by codeKey can be read back by them.
 */
package com.pelvavia.android.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public final class StrUtil {
	/**
	 * Joins the parts of a key made by codeKey. It stands in no id or package name, and differs
	 * from the "&", "," and "#" that the other joined strings use.
	 */
	private static final String KEY_SEPARATOR = "|~|";

	private StrUtil() {
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isEqual(String a, String b) {
		// Two nulls are equal; null and any string are not.
		return a == null ? b == null : a.equals(b);
	}

	public static String getStringFromList(List<String> list) {
		return join(list, ",");
	}

	public static String getStringFromJSONArray(JSONArray array) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.optString(i));
		}
		return getStringFromList(list);
	}

	public static List<String> spliteString(String str, String separator) {
		List<String> list = new ArrayList<String>();
		// Null or empty input gives an empty list, not a list holding one empty string.
		if (!isEmpty(str)) {
			// The separator is quoted so it is matched literally, which matters for "|~|", where
			// "|" would otherwise mean regex alternation. String.split drops trailing empty parts,
			// so "a,b," gives [a, b].
			list.addAll(Arrays.asList(str.split(Pattern.quote(separator))));
		}
		return list;
	}

	public static JSONArray getJsonArrayFromString(String str) {
		return new JSONArray(spliteString(str, ","));
	}

	/**
	 * Only letters, digits, Chinese characters and commas.
	 */
	public static boolean valideStringOnlyHasLNCC(String str) {
		return str != null && str.matches("[a-zA-Z0-9\u4e00-\u9fa5,]*");
	}

	public static String getTimeStringISO8601(Date date) {
		// A new format is made on each call because SimpleDateFormat is not thread-safe; Locale.US
		// keeps the digits ASCII.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	public static String getUTCTimeString() {
		return getTimeStringISO8601(new Date());
	}

	public static String link(List<String> list) {
		return join(list, "&");
	}

	public static String codeKey(String... ids) {
		return join(Arrays.asList(ids), KEY_SEPARATOR);
	}

	public static String decodeFirst(String key) {
		return keyPart(key, 0);
	}

	public static String decodeSecond(String key) {
		return keyPart(key, 1);
	}

	public static String decodeThird(String key) {
		return keyPart(key, 2);
	}

	/**
	 * The key without its trailing part last.
	 */
	public static String decodeBefore(String key, String last) {
		String tail = KEY_SEPARATOR + last;
		// Only a matching tail is cut: decodeBefore("a|~|b", "b") gives "a", and a key that does
		// not end with the part comes back unchanged.
		return key.endsWith(tail) ? key.substring(0, key.length() - tail.length()) : key;
	}

	/**
	 * The key without its leading part first.
	 */
	public static String decodeAfter(String key, String first) {
		String head = first + KEY_SEPARATOR;
		return key.startsWith(head) ? key.substring(head.length()) : key;
	}

	public static String invokeRegxFindString(String str, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(str);
		return matcher.find() ? matcher.group() : "";
	}

	private static String keyPart(String key, int index) {
		List<String> parts = spliteString(key, KEY_SEPARATOR);
		// A missing part gives "": decodeThird of codeKey("a", "b") is "".
		return index < parts.size() ? parts.get(index) : "";
	}

	private static String join(List<String> list, String separator) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				builder.append(separator);
			}
			builder.append(list.get(i));
		}
		return builder.toString();
	}
}
