/*
 * Byte-array input stream whose rewind moves the read position back to the offset given at
 * construction, whatever mark was set later.
 */
package com.melrebex.broker.io;

import java.io.ByteArrayInputStream;

public class RewindableByteArrayInputStream extends ByteArrayInputStream
{

	final int orgOffset;

	public RewindableByteArrayInputStream(byte[] buf, int offset, int length)
	{

		super(buf, offset, length);


		orgOffset = offset;
	}

	public RewindableByteArrayInputStream(byte[] buf)
	{

		this(buf, 0, buf.length);
	}

	public final void rewind()
	{

		pos = orgOffset;
	}
}
