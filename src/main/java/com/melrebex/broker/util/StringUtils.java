package com.melrebex.broker.util;

import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ResourceContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Null-safe string helpers and message formatting.<br>
 * (Thread-Safe all API.)
 */
public final class StringUtils {

	/**
	 * Message of a key that has no localized template: the {0}, {1}..
	 * placeholders of the template are filled with the arguments; a bare key
	 * gets the arguments appended in sequence as [arg].
	 */
	public static final String getSequenceMappedMessage(String template, String... args) {
		// Templates with a brace, and calls without arguments, go to the resource mapping.
		// Otherwise "key" with "a" and "b" gives "key[a][b]", and a null argument shows as [null].
		if (args == null || args.length == 0 || template.indexOf('{') >= 0)
			return ResourceContext.getMappedMessage(template, args);

		StringBuffer buffer = null;
		try {
			buffer = ResourceContext.getAppendable();
			buffer.append(template);
			for (String arg : args)
				buffer.append('[').append(arg).append(']');
			return buffer.toString();
		} finally {
			ResourceContext.recycleAppendable(buffer);
		}
	}

	/**
	 * Writes the template to out, replacing every open + index + close (e.g.
	 * {0}) by args[index]; other text is copied as it is.
	 */
	public static final void transferString(Appendable out, String template,
			String[] args, String open, String close) throws IOException {
		int from = 0, start, end;
		while ((start = template.indexOf(open, from)) >= 0
				&& (end = template.indexOf(close, start + open.length())) >= 0) {
			long index = NumberUtil.parseInteger(template.substring(start + open.length(), end), -1L);
			// If the text between the markers is not an index inside args, only the open marker is
			// copied and the scan resumes just after it. A marker further on can still match, so
			// "{x}{0}" with {"A"} gives "{x}A".
			if (index < 0 || index >= args.length) {
				out.append(template, from, start + open.length());
				from = start + open.length();
				continue;
			}
			out.append(template, from, start).append(args[(int) index]);
			from = end + close.length();
		}
		out.append(template, from, template.length());
	}

	/**
	 * Appends src to out with every key replaced by value.
	 */
	public static final void transferString(StringBuffer out, String src, String key, String value) {
		out.append(convertString(src, key, value));
	}

	/**
	 * @return src with every occurrence of from replaced by to; a null to (a placeholder left unset, such as
	 *         #TRAN_TABLE# of MmsLogBufferMonitorTask) only matters where from occurs, and is written as null there
	 */
	public static final String convertString(String src, String from, String to) {
		return src.replace(from, String.valueOf(to));
	}

	/**
	 * @return src with every occurrence of from replaced by to
	 */
	public static final String replaceString(String src, String from, String to) {
		return convertString(src, from, to);
	}

	/**
	 * Pads src on the left with fill up to length (bytes of the default
	 * charset); a longer src is cut to length.
	 */
	public static final String lpad(String src, char fill, int length) {
		ByteArrayOutputStream out = null;
		try {
			out = ResourceContext.getByteArrayOutputStream();
			// Length is counted in bytes of the default charset, so a character that encodes to
			// several bytes takes more than one place.
			IOUtil.lpad(out, (src == null) ? null : src.getBytes(), (byte) fill, length);
			return out.toString();
		} catch (IOException e) {
			throw new RuntimeException("lpad.error", e);
		} finally {
			ResourceContext.recycleByteArrayOutputStream(out);
		}
	}

	/**
	 * @return true if both are null or equal once CR and LF are removed
	 */
	public static final boolean compareIgnoreNewLine(String s1, String s2) {
		// True for two nulls, false when only one is null.
		if (s1 == null || s2 == null)
			return s1 == s2;
		return removeNewLine(s1).equals(removeNewLine(s2));
	}

	private static final String removeNewLine(String s) {
		return s.replace("\r", Constant.BLANK_STRING).replace("\n", Constant.BLANK_STRING);
	}

	/**
	 * @return true if the (trimmed) string is not empty and holds only 0-9
	 */
	public static final boolean isDigit(String s, boolean trim) {
		String src = trim ? trim(s) : string(s);
		if (src.length() == 0)
			return false;
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			// Only ASCII 0 to 9 pass, so a sign, a decimal point or an inner space makes it false.
			// "-1" is false, and " 12 " is true only with trim.
			if (c < '0' || c > '9')
				return false;
		}
		return true;
	}

	/**
	 * @return true if obj is null or its (trimmed) text is empty
	 */
	public static final boolean isNull(Object obj, boolean trim) {
		return obj == null || (trim ? obj.toString().trim() : obj.toString()).length() == 0;
	}

	/**
	 * @return the text of obj, a blank string for null
	 */
	public static final String string(Object obj) {
		return (obj == null) ? Constant.BLANK_STRING : obj.toString();
	}

	/**
	 * @return the trimmed text of obj, a blank string for null
	 */
	public static final String trim(Object obj) {
		return (obj == null) ? Constant.BLANK_STRING : obj.toString().trim();
	}

	public static final String[] splitStringByChar(String src, char delim, boolean trim) {
		return SimpleStringTokenizer.toStringArray(src, String.valueOf(delim), trim, true);
	}

	/**
	 * Serializes the map as key=value;key=value.. (see readAttribute).
	 */
	public static final String serializeAttribute(Map<String, Object> map) {
		StringBuffer buffer = null;
		try {
			buffer = ResourceContext.getAppendable();
			for (Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, Object> entry = it.next();
				// A null value is written as an empty string, so readAttribute gives back ""
				// rather than null. Keys or values containing ';', and keys containing '=', do not
				// survive the round trip.
				buffer.append(entry.getKey()).append('=').append(string(entry.getValue()));
				if (it.hasNext())
					buffer.append(';');
			}
			return buffer.toString();
		} finally {
			ResourceContext.recycleAppendable(buffer);
		}
	}

	/**
	 * Puts the key=value;key=value.. entries of serial into the map.
	 */
	public static final void readAttribute(Map<String, Object> map, String serial) {
		String[] entries = SimpleStringTokenizer.toStringArray(serial, ";", true, false);
		for (String entry : entries) {
			// Splits at the first '=', so a value may itself contain '='. An entry without '='
			// becomes a key with a blank value.
			int idx = entry.indexOf('=');
			if (idx < 0)
				map.put(entry, Constant.BLANK_STRING);
			else
				map.put(trim(entry.substring(0, idx)), trim(entry.substring(idx + 1)));
		}
	}
}
