/*
 * Wraps another input stream so that at most a set number of bytes can be read through it. Each
 * successful read lowers remain. init can bind the same instance to a new source and limit.
 */
package com.melrebex.broker.io;

import java.io.IOException;
import java.io.InputStream;

public final class SizeLimitInputStream extends InputStream
{

	private InputStream in;

	private long remain = 0;

	protected SizeLimitInputStream()
	{
	}

	public SizeLimitInputStream(InputStream in, long initlimit)
	{

		this();

		init(in, initlimit);
	}

	public final void init(InputStream in, long initlimit)
	{

		this.in = in;
		remain = initlimit;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() throws IOException
	{

		if (remain <= 0)
		{
			return -1;
		}

		int value = in.read();

		if (value >= 0)
		{
			remain--;
		}

		return value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#read(byte[])
	 */
	@Override
	public int read(byte[] b) throws IOException
	{

		return read(b, 0, b.length);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{

		// The len > 0 test lets a zero-length read reach the source instead of reporting end of
		// stream.
		if (remain <= 0 && len > 0)
		{
			return -1;
		}

		// Caps the request at the bytes left. For example, with remain 3 and len 10, at most 3
		// bytes are read.
		if (len > remain)
		{
			len = (int) remain;
		}

		int value = in.read(b, off, len);

		// Only a positive count lowers remain, so a -1 or 0 from the source leaves the limit as it
		// was.
		if (value > 0)
		{
			remain -= value;
		}

		return value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#skip(long)
	 */
	@Override
	public long skip(long n) throws IOException
	{

		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#available()
	 */
	@Override
	public int available() throws IOException
	{

		int tmp = in.available();


		return (remain > tmp) ? tmp : (int) (remain & ~0L);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#close()
	 */
	@Override
	public void close() throws IOException
	{

		in = null;
	}
}
