/*
 * Compresses each outgoing body as one stream through GzipCompressOutputStream into a temporary
 * buffer, writes the compressed byte count as an integer prefix, then copies the compressed bytes.
 * Incoming bodies read that prefix, require it to equal the packet length minus 4, and decompress
 * exactly that many bytes. The frame size is the peeked header plus 4. compressLevel must lie in
 * 1..9 when validated.
 */
package com.melrebex.broker.service.net.filter.impl;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.io.BufferedRandomAccessStream;
import com.melrebex.broker.io.GzipCompressInputStream;
import com.melrebex.broker.io.GzipCompressOutputStream;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.net.core.CommunicationBuffer;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.service.net.filter.AbstractSerialIoFilter;
import com.melrebex.broker.util.ArrayContainer;
import com.melrebex.broker.util.BitsUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * gzip compress.
 *
 */
public final class CompressIoFilterV2 extends AbstractSerialIoFilter{
	
	public final void copyIncomingContents(InputStream in, OutputStream out, int length) throws Exception{
		final int remain = SerializeCodecs.decodeInteger(in);
		// The length counts the 4-byte prefix too, so a length of 104 requires a prefix of 100.
		if(remain != length - 4)
			throw new IOException(ResourceContext.getBundledMessage("compress.size.define.violation", String.valueOf(length), String.valueOf(remain)));
		GzipCompressInputStream.decompressStream(in, out, remain);
	}

	public final void copyOutgoingContents(InputStream in, OutputStream out, int length) throws Exception{
		BufferedRandomAccessStream stream = null;
		OutputStream tmpOutput = null;
		InputStream copy = null;
		byte[] number = null;
		try{
			number = ArrayContainer.getByteArray(2);
			stream = BufferedRandomAccessStream.getInstance(12); // 4K
			// Reset so that the write point after compression equals the compressed byte count.
			stream.reset();
			tmpOutput = stream.getOutputStream();
			GzipCompressOutputStream.compressStream(in, tmpOutput, compressLevel, length);
			// Closing pushes any buffered compressed bytes into the stream before its write point
			// is read; setting the field to null keeps the finally block from closing it again.
			ObjectFinalizer.close(tmpOutput);
			tmpOutput = null;
			
			final int totalCompressSize = BitsUtil.getInteger(stream.getCurrentWritePoint());
			// The count is written before the data so the reader can compare it with the frame
			// length.
			SerializeCodecs.encodeInteger(totalCompressSize, out);
			
			copy = stream.getInputStream();
			IOUtil.copyStream(copy, out);
		}finally{
			ObjectFinalizer.close(tmpOutput);
			ObjectFinalizer.close(copy);
			ObjectFinalizer.close(stream);
			ArrayContainer.recycleByteArray(number);
		}
	}
	
	@Override
	protected final int getRequireSize(IoSession session, BufferedRandomAccessStream readStream) throws Exception {
		int size = peekHeadSize(session, readStream);
		// A header of 100 yields 104; a non-positive header yields -1.
		return (size > 0 ? size + 4 : -1);
	}
	
	@Override
	protected final int getRequireSize(InputStream in, byte[] buffer, CommunicationBuffer array) throws Exception {
		return getRequireSizeHeader4Bytes(in, buffer, array); //outer total size
	}
	
	@ValidationMethod
	private final void validationCompressIoFilter(){
		if(compressLevel < 1 || compressLevel > 9)
			throw new RuntimeException(new StringBuilder("invalid compress level:").append(String.valueOf(compressLevel)).toString());
	}
	
	@MemberField
	private int compressLevel = GzipCompressorV1.DEFAULT_COMPRESS_LEVEL;
}
