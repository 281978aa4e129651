/*
 * Static helpers for unsigned conversions, power-of-two depth, setting and clearing bit flags, and
 * big-endian packing of primitives into byte arrays at an offset.
 */
package com.melrebex.broker.util;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Bit flags, power-of-two depths and big-endian (DataOutput order) packing of
 * numbers into byte arrays.<br>
 * (Thread-Safe all API.)
 */
public final class BitsUtil {

	public static final int getInteger(long value) {
		return NumberUtil.transferLongToInteger(value);
	}

	/**
	 * @param value
	 *            a value read by InputStream.read()
	 */
	public static final byte getByte(int value) {
		// Only the low 8 bits are kept. Both 255 and -1 (end of stream) give -1, so end of stream
		// must be checked before calling this.
		return (byte) value;
	}

	/**
	 * Unsigned widening of an int value.
	 */
	public static final long getLong(int value) {
		// For example, -1 gives 4294967295, where a plain widening would give -1.
		return value & 0xffffffffL;
	}

	public static final long convertLong(Object obj) {
		return NumberUtil.convertLong(obj);
	}

	/**
	 * @return the smallest depth n with 2^n >= size
	 */
	public static final int getDepth(int size) {
		// For size 5, size-1 is 4, which has 29 leading zeros, so the depth is 3 and 2^3 = 8 >= 5.
		// Size 8 also gives 3, while sizes 0 and 1 give 0.
		return (size <= 1) ? 0 : 32 - Integer.numberOfLeadingZeros(size - 1);
	}

	public static final String toHexaString(int value, int length)
			throws IOException {
		return NumberUtil.toHexString(value, length);
	}

	// ----------------------------------------------------------- bit flags

	public static final boolean isMarked(int value, int flag) {
		// Every bit of flag must be set. A zero flag counts as marked for any value.
		return (value & flag) == flag;
	}

	public static final byte mark(byte value, byte flag) {
		// The cast is needed because | promotes byte and short operands to int.
		return (byte) (value | flag);
	}

	public static final short mark(short value, short flag) {
		return (short) (value | flag);
	}

	public static final int mark(int value, int flag) {
		return value | flag;
	}

	public static final long mark(long value, long flag) {
		return value | flag;
	}

	public static final byte unmark(byte value, byte flag) {
		// ~flag is computed on the int-promoted flag, and the cast back drops the high bits.
		return (byte) (value & ~flag);
	}

	public static final short unmark(short value, short flag) {
		return (short) (value & ~flag);
	}

	public static final int unmark(int value, int flag) {
		return value & ~flag;
	}

	public static final long unmark(long value, long flag) {
		return value & ~flag;
	}

	// ------------------------------------------------ big-endian pack/unpack

	public static final void putShort(byte[] b, int off, short value) {
		// The wrapped buffer shares b, so the write lands in b. ByteBuffer is big-endian by
		// default, and an offset that leaves too few bytes throws IndexOutOfBoundsException.
		ByteBuffer.wrap(b).putShort(off, value);
	}

	public static final short getShort(byte[] b, int off) {
		return ByteBuffer.wrap(b).getShort(off);
	}

	public static final void putInt(byte[] b, int off, int value) {
		ByteBuffer.wrap(b).putInt(off, value);
	}

	public static final int getInt(byte[] b, int off) {
		return ByteBuffer.wrap(b).getInt(off);
	}

	public static final void putLong(byte[] b, int off, long value) {
		ByteBuffer.wrap(b).putLong(off, value);
	}

	public static final long getLong(byte[] b, int off) {
		return ByteBuffer.wrap(b).getLong(off);
	}

	public static final void putFloat(byte[] b, int off, float value) {
		ByteBuffer.wrap(b).putFloat(off, value);
	}

	public static final float getFloat(byte[] b, int off) {
		return ByteBuffer.wrap(b).getFloat(off);
	}

	public static final void putDouble(byte[] b, int off, double value) {
		ByteBuffer.wrap(b).putDouble(off, value);
	}

	public static final double getDouble(byte[] b, int off) {
		return ByteBuffer.wrap(b).getDouble(off);
	}
}
