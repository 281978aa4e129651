/*
 * Compresses outgoing packet bodies block by block through GzipCompressorV1 into a temporary
 * buffer, then copies that buffer to the output; incoming bodies are decompressed by the matching
 * block reader. Both directions reject a length above maximumSize before doing any work. The
 * compressed body begins with two integers, the total compressed size and the original length, so
 * both size methods add DEFAULT_SIZE_ASSIGN_BLOCK_SIZE (8) to the header value.
 * validationCompressIoFilter must run before use: it checks the level and derives blockArrayDepth
 * from blockSize.
 */
package com.melrebex.broker.service.net.filter.impl;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.io.BufferedRandomAccessStream;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.net.core.CommunicationBuffer;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.service.net.filter.AbstractSerialIoFilter;
import com.melrebex.broker.util.BitsUtil;

import java.io.InputStream;
import java.io.OutputStream;

public final class CompressIoFilterV1 extends AbstractSerialIoFilter{
	private static final int DEFAULT_SIZE_ASSIGN_BLOCK_SIZE = 8;
	private static final int DEFAULT_MAXIMUM_SIZE = 1024 * 1024;
	/**
	 * Stays -1 until validationCompressIoFilter computes it from blockSize.
	 */
	int blockArrayDepth = -1;
	
	public final void copyIncomingContents(InputStream in, OutputStream out, int length) throws Exception{
		if(length > maximumSize)
			throw new RuntimeException(ResourceContext.getBundledMessage("maximum.stream.length.exceed", String.valueOf(length), String.valueOf(maximumSize)));
		GzipCompressorV1.decompressBlockStream(in, out, length);
	}

	public final void copyOutgoingContents(InputStream in, OutputStream out, int length) throws Exception{
		if(length > maximumSize)
			throw new RuntimeException(ResourceContext.getBundledMessage("maximum.stream.length.exceed", String.valueOf(length), String.valueOf(maximumSize)));
		BufferedRandomAccessStream stream = null;
		InputStream copy = null;
		try{
			// Reset so writing starts at position 0, because compressBlockStream patches the total
			// size at offset 0 and derives it from the write point.
			stream = BufferedRandomAccessStream.getInstance(GzipCompressorV1.BUFFER_DEPTH);
			stream.reset();
			GzipCompressorV1.compressBlockStream(in, stream, compressLevel, length, blockSize);
			
			copy = stream.getInputStream();
			IOUtil.copyStream(copy, out);
		}finally{
			ObjectFinalizer.close(copy);
			ObjectFinalizer.close(stream);
		}
	}
	
	@Override
	protected final int getRequireSize(IoSession session, BufferedRandomAccessStream readStream) throws Exception {
		// A header value of 1000 yields 1008, which is the compressed blocks plus the two leading
		// integers; a non-positive value yields -1.
		int size = peekHeadSize(session, readStream);
		return (size > 0 ? size + DEFAULT_SIZE_ASSIGN_BLOCK_SIZE : -1);
	}
	
	@Override
	protected final int getRequireSize(InputStream in, byte[] buffer, CommunicationBuffer array) throws Exception {
		int size = getRequireSizeHeader4Bytes(in, buffer, array); //outer total size
		// The net effect adds 4 to the header value; for example, 1000 becomes 1004.
		return size + DEFAULT_SIZE_ASSIGN_BLOCK_SIZE - 4;
	}
	
	@ValidationMethod
	public final void validationCompressIoFilter(){
		if(compressLevel < 1 || compressLevel > 9)
			throw new RuntimeException(new StringBuilder("invalid compress level:").append(String.valueOf(compressLevel)).toString());
		blockArrayDepth = BitsUtil.getDepth(blockSize);
	}
	
	@MemberField
	int maximumSize = DEFAULT_MAXIMUM_SIZE;
	public final int getMaximumSize() {
		return maximumSize;
	}
	public final void setMaximumSize(int maximumSize) {
		this.maximumSize = maximumSize;
	}
	
	@MemberField
	private int blockSize = GzipCompressorV1.DEFAULT_BLOCK_SIZE;
	
	@MemberField
	private int compressLevel = GzipCompressorV1.DEFAULT_COMPRESS_LEVEL;
}
