/*
 * Passes packet bodies through unchanged, copying exactly the given number of bytes in each
 * direction with IOUtil.copyStreamFixedLength. Frame sizes come from the base class header
 * helpers.
 */
package com.melrebex.broker.service.net.filter.impl;

import com.melrebex.broker.io.BufferedRandomAccessStream;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.service.net.core.CommunicationBuffer;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.service.net.filter.AbstractSerialIoFilter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * default filter
 * 기본 필터로서 패킷 길이가 선행되어 쓰기, 읽기 작업이 발생한다.
 *
 */
public final class BypassIoFilter extends AbstractSerialIoFilter{
	
	public final void copyIncomingContents(InputStream in, OutputStream out, int remain) throws Exception{
		IOUtil.copyStreamFixedLength(in, out, remain);
	}

	public void copyOutgoingContents(InputStream in, OutputStream out, int length) throws Exception {
		IOUtil.copyStreamFixedLength(in, out, length);
	}

	/**
	 * Adds 4 to the peeked header value so the required size covers the length header plus the
	 * body; for example, a header of 100 gives 104.
	 */
	protected int getRequireSize(IoSession session, BufferedRandomAccessStream readStream) throws Exception {
		return peekHeadSize(session, readStream) + 4;
	}
	
	@Override
	protected int getRequireSize(InputStream in, byte[] buffer, CommunicationBuffer array) throws Exception {
		return getRequireSizeHeader4Bytes(in, buffer, array);
	}

}
