package com.melrebex.broker.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * This utility class provides functions to be able to use the parameters as a
 * string in Search.</br>
 * (Thread-Safe all API.)
 * 
 */
public final class RegexpUtil {
	/**
	 * Compiles the pattern on every call. Callers in a loop should pass a precompiled Pattern to
	 * the other overload.
	 */
	public static final String find(String pattern, String source) {
		return find(Pattern.compile(pattern), source);
	}

	public static final String find(Pattern pattern, String source) {
		MatchInfo matcher = findMatchInfo(pattern, source, false);
		// Null means either no pattern or no match; otherwise this is the text of the first match.
		if (matcher == null)
			return null;
		String str = source.substring(matcher.start, matcher.end);
		return str;
	}

	public static final MatchInfo findMatchInfo(Pattern pattern,
			CharSequence source, boolean last) {
		// No pattern
		if (pattern == null)
			return null;

		// Pattern Find (first match, or the last one if requested)
		Matcher matcher = pattern.matcher(source);
		MatchInfo value = null;
		// With last true every match overwrites value, so the final one wins. With false the loop
		// stops after the first match.
		while (matcher.find()) {
			value = new MatchInfo(matcher.start(), matcher.end());

			if (last == false)
				break;
		}

		return value;
	}

	public static final boolean match(Pattern pattern, String... source) {
		for (String elm : source) {
			// Uses matches(), so the whole element must match, not just part of it. An empty
			// source array gives false.
			if (pattern.matcher(elm).matches())
				return true;
		}

		return false;
	}

	public static class MatchInfo {
		public final int start, end;

		public MatchInfo(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}
}
