package com.melrebex.broker.util;

import com.melrebex.broker.lang.ResourceContext;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 
 * This utility class provides functions to be able to use it simply the
 * general conversion between the number and number object.</br>
 * (Thread-Safe all API.)
 * 
 */
public final class NumberUtil {
	/** Default Number Object */
	public static final Number DEFAULT_NUMBER = new Integer(0);

	/**
	 * Bit(4bit) to HEX Character mapping Array
	 */
	final static char digits[] = { '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'A', 'B', 'C', 'D', 'E',
			'F' };

	/**
	 * Returns err for null and for text that is not a whole number: " 42 " gives 42, "4.2" gives
	 * err.
	 */
	public static final long parseInteger(String source, long err) {
		if (source == null)
			return err;

		Number number = convertInteger(source);

		try {
			return (number == null) ? err : number.longValue();
		} catch (Throwable thw) {
			return err;
		}
	}

	public static final Number convertInteger(Object source) {
		if (source == null)
			return null;

		// A Number passes through unchanged, so a Double 3.7 reaches parseInteger as 3 via
		// longValue.
		if (source instanceof Number)
			return (Number) source;

		try {
			return Long.valueOf(source.toString().trim());
		} catch (Throwable thw) {
			return null;
		}
	}

	public static final Number convertReal(Object source) {
		if (source == null)
			return null;

		if (source instanceof Number)
			return (Number) source;

		try {
			return Double.valueOf(source.toString().trim());
		} catch (Throwable thw) {
			return null;
		}
	}

	/**
	 * Bad substring bounds and non-digits both give errorValue.
	 */
	public static final int parseInteger(String source, int from, int to,
			int errorValue) {
		try {
			return Integer.parseInt(source.substring(from, to));
		} catch (Throwable thw) {
			return errorValue;
		}
	}

	/**
	 * Keeps only hex digits of either case: "0x1F" gives "01F".
	 */
	public static final String filterHex(String hex) {
		StringBuffer buffer = new StringBuffer();
		int length = hex.length();
		char elm;
		for (int i = 0; i < length; i++) {
			elm = hex.charAt(i);
			if (ArrayUtilities.findArrayIndex(digits, elm) >= 0)
				buffer.append(elm);
		}
		return buffer.toString();
	}

	/**
	 * Converting long value to integer value.
	 * 
	 * @param value
	 *            source
	 * @return Integer Value
	 */
	public static final int transferLongToInteger(long value) {
		// The mask leaves value unchanged; the cast keeps the low 32 bits, so 0x100000001L gives
		// 1.
		return (int) (~0L & value);
	}

	/**
	 * Convert string value to long value
	 * 
	 * @param obj
	 *            target
	 * @return long value
	 */
	public static final long convertLong(Object obj) {
		return convertNumeric(obj, false).longValue();
	}

	/**
	 * Convert string value to int value
	 * 
	 * @param obj
	 *            target
	 * @return int value
	 */
	public static final int convertInt(Object obj) {
		return convertNumeric(obj, false).intValue();
	}

	/**
	 * Convert string value to short value
	 * 
	 * @param obj
	 *            target
	 * @return short value
	 */
	public static final short convertShort(Object obj) {
		return convertNumeric(obj, false).shortValue();
	}

	/**
	 * Convert string value to byte value
	 * 
	 * @param obj
	 *            target
	 * @return byte value
	 */
	public static final byte convertByte(Object obj) {
		return convertNumeric(obj, false).byteValue();
	}

	/**
	 * Convert string value to float value
	 * 
	 * @param obj
	 *            target
	 * @return float value
	 */
	public static final float convertFloat(Object obj) {
		return convertNumeric(obj, true).floatValue();
	}

	/**
	 * Convert string value to double value
	 * 
	 * @param obj
	 *            target
	 * @return double value
	 */
	public static final double convertDouble(Object obj) {
		return convertNumeric(obj, true).doubleValue();
	}

	/**
	 * Convert an object to a Number object...
	 * 
	 * @param obj
	 * @param decimal
	 *            parse as a decimal value if true, else as a long value
	 * @return Number
	 */
	public static final Number convertNumeric(Object obj, boolean decimal) {
		// Null and unparsable text both give the shared Integer 0. Unlike convertInteger the text
		// is not trimmed, so " 5" gives 0, and with decimal false "1.5" also gives 0. Narrowing in
		// convertInt and its siblings wraps: 3000000000L as int is -1294967296.
		if (obj == null)
			return NumberUtil.DEFAULT_NUMBER;

		if (obj instanceof Number)
			return (Number) obj;

		try {
			return (decimal) ? (Number) Double.valueOf(obj.toString())
					: (Number) Long.valueOf(obj.toString());
		} catch (Throwable thw) {
			return NumberUtil.DEFAULT_NUMBER;
		}
	}

	/**
	 * 입력 CharSequence객체를 파라메터화 하여 잘 알려진 3자리 구분기호(,)를 제거하여 순수 숫자만 반환한다.이를
	 * 위해 파라메터는 전달된 객체를 toString()을 한 후 각각의 문자를 체크하여 원하지 않는 문자가 존재할 경우 예외처리를
	 * 유도한다.
	 * 
	 * <pre>
	 * !주의할 점
	 * (1)음수(-정수)는 해석할 수 없다.
	 * (2)소수(3.14) 역시 해석할 수 없다.
	 * </pre>
	 * 
	 * @param obj
	 *            파라메터로 전달된 각 각의 문자는 0~9문자만 허용된다. 또한 기호 ,(쉼표).
	 * @return int 반환값. 만일 내부에 1개이상 이러한 문자열이 존재할 경우 해석을 할수가 없다. 따라서 예외처리를
	 *         유도한다.이는 0~9교집합이다.
	 */
	public static final int parseInteger(Object obj) {
		// Commas are skipped wherever they stand, so "1,234" gives 1234, and the empty string
		// gives 0. Past Integer.MAX_VALUE the sum wraps without error.
		if (obj == null)
			return 0;

		String src = obj.toString();
		final int length = src.length();
		int value = 0;

		char elm;
		for (int i = 0; i < length; i++) {
			elm = src.charAt(i);
			switch (elm) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				value = ((value * 10) + (elm - '0'));
				break;
			case ',':
				break;
			default:
				throw new RuntimeException("contain.invalid.character:"
						.concat(String.valueOf(src)));
			}
		}
		return value;
	}

	/**
	 * Internal decimal format object...
	 */
	final static DecimalFormat format = new DecimalFormat(
			"#.#############################",
			new DecimalFormatSymbols(Locale.ROOT));

	/**
	 * Filters the double value, dropping trailing zeros of the decimal
	 * digits. For example:0.077200 becomes 0.0772. Whole values within long
	 * range are returned as Long.
	 * 
	 * @param dbl
	 * @return
	 */
	public static final Number filterDouble(double dbl) {
		String serial = null;

		// DecimalFormat is not thread-safe.
		synchronized (format) {
			serial = format.format(dbl);
		}

		// ROOT symbols make '.' the decimal separator, and the pattern has no grouping, so '.'
		// appears only for a fractional value: 5.0 gives Long 5 and 0.0772 stays a Double. The
		// Long.MAX_VALUE bound keeps parseLong from overflowing: 1e19 formats without '.' yet
		// returns a Double.
		boolean flag = serial.indexOf(".") < 0;
		if (flag && Math.abs(dbl) < Long.MAX_VALUE)
			return Long.parseLong(serial);
		return Double.parseDouble(serial);
	}

	/**
	 * Filters the double value, dropping trailing zeros of the decimal
	 * digits. For example:0.077200 becomes 0.0772.
	 * 
	 * @param serial
	 *            Scientific notation as well as it could be used without know
	 *            parsing number.
	 * @return
	 */
	public static final Number filterDouble(String serial) {
		// Null gives Integer 0, and text that is not a number makes parseDouble throw
		// NumberFormatException. "1.50E2" gives Long 150.
		if (serial == null)
			return new Integer(0);

		return filterDouble(Double.parseDouble(serial));
	}

	/**
	 * The numerical value based comparison.Normally, type and was comparing
	 * object, however, number is different from the object when their values
	 * are equal comparison, this is carried out mainly.
	 * 
	 * @param number
	 *            source
	 * @param target
	 *            target
	 * @return If they are equal as the value true other false
	 */
	public static final boolean equal(Number number, Object target) {
		// Both views must match: 1 and 1.0 are equal, but 1 and 1.5 are not, since their doubles
		// differ although both longValues are 1. A null number throws.
		if (!(target instanceof Number))
			return false;

		Number tn = (Number) target;

		// If either the long value or the double value differs returns a false value
		if ((number.longValue() != tn.longValue())
				|| (number.doubleValue() != tn.doubleValue()))
			return false;

		return true;
	}

	/**
	 * Long type of value into a binary string
	 * 
	 * @param value
	 *            Convert the value.
	 * @param length
	 *            It indicates how much to the bit size.
	 * @return Converted binary string
	 */
	public final static String toBinaryString(long value, int length)
			throws IOException {
		StringBuffer buffer = new StringBuffer();
		appendBinaryString(value, length, buffer);
		return buffer.toString();
	}

	/**
	 * Long type of value into a binary string
	 * 
	 * @param value
	 *            Convert the value.
	 * @param length
	 *            It indicates how much to the bit size.
	 * @param buffer
	 *            Converted binary string
	 */
	public final static void appendBinaryString(long value, int length,
			Appendable buffer) throws IOException {
		appendValueToString(value, length, 1, buffer);
	}

	/**
	 * By changing the long to hex value and convert string
	 * 
	 * @param value
	 *            value to convert
	 * @param length
	 *            then length digits
	 * @return hex string
	 */
	public final static String toHexString(long value, int length)
			throws IOException {
		StringBuffer buffer = new StringBuffer();
		appendHexString(value, length, buffer);
		return buffer.toString();
	}

	/**
	 * By changing the long to hex value and convert string
	 * 
	 * @param value
	 *            value to convert
	 * @param length
	 *            then length digits
	 * @param buffer
	 *            hex string
	 */
	public final static void appendHexString(long value, int length,
			StringBuffer buffer) throws IOException {
		appendValueToString(value, length, 4, buffer);
	}

	/**
	 * By changing the long to binary or hex value and convert string
	 * 
	 * @param value
	 *            value to convert
	 * @param length
	 *            then length digits
	 * @param shift
	 *            binary first or hex first shift
	 * @param buffer
	 *            binary or hex string
	 */
	private final static void appendValueToString(long value, int length,
			int shift, Appendable buffer) throws IOException {
		// shift 1 writes binary and 4 writes lower-case hex. The unsigned shift treats a negative
		// value as 64-bit unsigned, so -1 in hex is sixteen 'f'. length sizes buf, so a value
		// needing more digits than length throws ArrayIndexOutOfBoundsException, and length 0
		// throws even for 0.
		long i = value;
		char buf[] = new char[length];
		int charPos = 0;
		int radix = 1 << shift;
		int mask = radix - 1;
		do {
			buf[charPos++] = digits[(int) (i & mask)];
			i >>>= shift;
		} while (i != 0);

		// Left-pads with '0' up to length: 10 in hex with length 4 gives "000a".
		for (int idx = length; idx > charPos; idx--)
			buffer.append('0');

		char c;
		do {
			c = buf[--charPos];
			buffer.append(c);
		} while (charPos > 0);
	}

	/**
	 * Hex value to binary value change...
	 * 
	 * @param hex
	 *            target value
	 * @return converted binary value
	 */
	public static final String getHexToBinary(String hex) throws IOException {
		StringBuffer buffer = new StringBuffer();
		appendHexToBinary(hex, buffer);
		return buffer.toString();
	}

	/**
	 * Hex value to binary value change...
	 * 
	 * @param hex
	 *            target value
	 * @param buffer
	 *            converted binary value
	 */
	public static final void appendHexToBinary(String hex, Appendable buffer)
			throws IOException {
		int length = hex.length();
		char target;
		int idx;
		for (int i = 0; i < length; i++) {
			target = hex.charAt(i);
			idx = ArrayUtilities.findArrayIndex(NumberUtil.digits, target);
			if (idx < 0)
				throw new RuntimeException("contain.invalid.hex.digit:"
						.concat(hex));

			// Upper-case 'A'..'F' sit at indexes 16..21 of digits. Subtracting 6 gives 10..15, so
			// 'A' and 'a' both map to 10.
			if (idx > 15)
				idx -= 6;

			// Each hex digit becomes exactly four bits: 'A' gives "1010".
			appendValueToString(idx, 4, 1, buffer);
		}
	}

	/**
	 * Hex value to Stream...
	 * 
	 * @param hex
	 *            target value
	 * @param out
	 *            converted binary value
	 */
	public static final void appendHexToStream(String hex, OutputStream out)
			throws IOException {
		// The bound length-1 stops before a lone last digit, so an odd-length "abc" writes only
		// 0xab.
		int length = hex.length() - 1;

		char target1, target2;
		int idx1, idx2;
		for (int i = 0; i < length;) {
			target1 = hex.charAt(i++);
			target2 = hex.charAt(i++);

			idx1 = ArrayUtilities.findArrayIndex(digits, target1);
			if (idx1 < 0)
				throw new RuntimeException("contain.invalid.hex.digit:"
						.concat(String.valueOf(target1)));

			if (idx1 > 15)
				idx1 -= 6;

			idx2 = ArrayUtilities.findArrayIndex(digits, target2);
			if (idx2 < 0)
				throw new RuntimeException("contain.invalid.hex.digit:"
						.concat(String.valueOf(target2)));

			if (idx2 > 15)
				idx2 -= 6;

			out.write((idx1 << 4) | idx2);
		}
	}

	/**
	 * Binary value to Hex value change...
	 * 
	 * @param bin
	 *            target value
	 * @return converted value
	 */
	public static final String getBinaryToHex(String bin) throws IOException {
		StringBuffer buffer = new StringBuffer();
		appendBinaryToHex(bin, buffer);
		return buffer.toString();
	}

	/**
	 * Binary value to Hex value change...
	 * 
	 * @param bin
	 *            target value
	 * @param buffer
	 *            converted value
	 */
	public static final void appendBinaryToHex(String bin, Appendable buffer)
			throws IOException {
		int length = bin.length();
		// Leading bits that do not fill a group of four form the first hex digit, so groups line
		// up from the right: "10110" gives "16".
		int spare = length % 4;

		if (spare != 0)
			appendBinaryToHex(bin, 0, spare, buffer);

		for (int i = spare; i < length; i += 4)
			appendBinaryToHex(bin, i, 4, buffer);
	}

	private static final void appendBinaryToHex(String bin, int offset,
			int length, Appendable buffer) throws IOException {
		buffer.append(digits[getBinaryToDecimal(bin, offset, length)]);
	}

	public static final int getBinaryToDecimal(String bin, int offset,
			int length) {
		int value = 0;
		char at;

		// Any character other than '1' counts as 0, so "01010011" gives 83.
		for (int i = 0; i < length; i++) {
			at = bin.charAt(offset + i);
			if (at == '1')
				value += (1 << ((length - i) - 1));
		}
		return value;
	}

	/**
	 * Binary transfer...<br>
	 * Example: 01010011 -> 83L
	 * 
	 * @param bin
	 *            binary value
	 * @return long
	 */
	public static final long getBinaryToLong(String bin) {
		return getBinaryToLong(bin, 0, bin.length());
	}

	/**
	 * Binary transfer...<br>
	 * 
	 * @param bin
	 *            binary value
	 * @param offset
	 *            string offset
	 * @param length
	 *            string length
	 * @return long
	 */
	public static final long getBinaryToLong(String bin, int offset, int length) {
		long value = 0l;
		char at;

		for (int i = 0; i < length; i++) {
			at = bin.charAt(offset + i);
			if (at == '1')
				value += Long.rotateLeft(1l, ((length - i) - 1));
		}
		return value;
	}

	/**
	 * Formatting object for nanoseconds...
	 */
	static final DecimalFormat nanoFormat = new DecimalFormat("###,###.###");

	/**
	 * nanoFormat uses the default locale's symbols, so its separators depend on that locale:
	 * 1234567 prints as "1,234,567" in an English locale.
	 */
	public static final String getNanoSecond(long nano) {
		String s;
		synchronized (nanoFormat) {
			s = nanoFormat.format(nano);
		}
		return s;
	}

	private final static int high = 0x000000f0;

	private final static int low = 0x0000000f;

	public static final String convertBytesToHex(byte[] values) {
		StringBuffer buffer = null;
		try {
			buffer = ResourceContext.getAppendable();
			appendByteToHex(values, buffer);
			return buffer.toString();
		} finally {
			ResourceContext.recycleAppendable(buffer);
		}
	}

	public static final void appendByteToHex(byte[] values, StringBuffer buffer) {
		final int length = values.length;
		for (int i = 0; i < length; i++)
			appendByteToHex(values[i], buffer);
	}

	public static final void appendByteToHex(byte value, StringBuffer buffer) {
		// Masking with 0xf0 before the shift avoids sign extension, so byte 0xAB (-85) gives index
		// 10, 'a'. Output is lower case.
		buffer.append(digits[(value & high) >> 4]);
		buffer.append(digits[(value & low)]);
	}

	public static final byte[] getHexToByteArray(String hex) {
		// An odd-length string drops its last digit; both letter cases are accepted.
		final int length = hex.length() / 2;
		byte[] values = new byte[length];

		int high, low;
		int base;

		for (int i = 0; i < length; i++) {
			base = i * 2;
			high = ArrayUtilities.findArrayIndex(digits, hex.charAt(base));
			if (high < 0)
				throw new RuntimeException("contain.invalid.hex.digit:"
						.concat(hex));

			if (high > 15)
				high -= 6;

			low = ArrayUtilities
					.findArrayIndex(digits, hex.charAt(base + 1));
			if (low < 0)
				throw new RuntimeException("contain.invalid.hex.digit:"
						.concat(hex));

			if (low > 15)
				low -= 6;

			values[i] = (byte) (((high << 4) & 0xf0) | (low & 0x0f));
		}
		return values;
	}
}
