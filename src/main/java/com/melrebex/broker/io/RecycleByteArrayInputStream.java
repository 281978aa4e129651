package com.melrebex.broker.io;

import java.io.ByteArrayInputStream;

/**
 * <p>
 * 바이트 배열을 기반으로한 입력 stream입니다.
 * 내부 배열을 load/clear로 교체하면서 인스턴스를 재사용할 수 있습니다.
 * </p>
 */

public final class RecycleByteArrayInputStream extends ByteArrayInputStream
{

	/**
	 * 새로운 inputStream을 생성하는 method입니다.
	 *
	 * @return
	 */
	public static final RecycleByteArrayInputStream getInstance()
	{

		return new RecycleByteArrayInputStream();
	}

	/**
	 * 배열 데이터를 내부에 load하는 작업까지 수행되는 method
	 *
	 * @param buf
	 * @return
	 */
	public static final RecycleByteArrayInputStream getInstance(byte[] buf)
	{

		return getInstance(buf, 0, buf.length);
	}

	/**
	 * 배열 데이터를 지정 offset 번지에서, 크기만큼 load하는 작업까지 수행되는 method
	 *
	 * @param buf
	 * @param offset
	 * @param size
	 * @return
	 */
	public static final RecycleByteArrayInputStream getInstance(byte[] buf, int offset, int size)
	{

		RecycleByteArrayInputStream stream = getInstance();

		stream.load(buf, offset, size);

		return stream;
	}

	// 초기 상태에 사용되는 길이 0의 배열.
	private static final byte[] BLANK = new byte[0];

	public RecycleByteArrayInputStream()
	{
		// Starts on a shared zero-length array, so reads report end of stream until load is
		// called.
		super(BLANK);
	}

	/**
	 * @param _buf byte 배열
	 *
	 * @see #load(byte[], int, int)
	 */
	public void load(byte[] _buf)
	{

		// A null array throws NullPointerException here through _buf.length.
		this.load(_buf, 0, _buf.length);
	}

	/**
	 * bytearray inputstream에 내부 배열을 등록합니다. 지정 offset 번지에서, 크기만큼 load하는 작업까지 수행되는 method
	 *
	 * @param _buf   byte 배열
	 * @param offset 시작 offset
	 * @param size   크기
	 */
	public void load(byte[] _buf, int offset, int size)
	{

		// count is clamped to the array length; for example, length 10, offset 4 and size 20 give
		// count 10. mark is set to offset, so reset() returns to offset, not 0.
		buf = _buf;
		pos = offset;

		// 입력받는 size값에 대해, 대입 배열의 크기가 더 작을 수 있습니다.
		// error를 방어하기 위해 대입 배열의 크기로 count를 제어해야합니다.
		count = Math.min(offset + size, _buf.length);

		// mark가 가리키는 위치를 입력된 offset값으로 초기화
		// (api user가 mark를 요청하지 않더라도, 내부적으로 fix시키도록할 것.)
		mark = offset;
	}

	/**
	 * 기존 등록된 배열객체를 reference에서 제거합니다.
	 */
	public final void clear()
	{

		// Drops the array reference. load must be called again before the stream is reused.
		this.buf = null;
		this.pos = -1;
		this.count = -1;
		this.mark = -1;
	}
}
