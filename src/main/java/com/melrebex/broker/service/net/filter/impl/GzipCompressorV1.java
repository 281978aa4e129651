/*
 * Frames a body as two integers, the total compressed size after those 8 bytes and the original
 * length, followed by blocks that each hold a compressed size, an original size and deflate data.
 * compressBlockStream writes zero placeholders and patches them in place once the sizes are known;
 * decompressBlockStream reads the same layout and checks each count. Each block passes through
 * copyStream, which runs a new instance over a temporary stream and dumps the result to the
 * target. An instance is used as open, write, flush, then closed to release its buffer and both
 * Deflater and Inflater.
 */
package com.melrebex.broker.service.net.filter.impl;

import com.melrebex.broker.io.BufferedRandomAccessStream;
import com.melrebex.broker.io.BufferedRandomAccessStreamUtil;
import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.lang.CloseAdapter;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.ArrayContainer;
import com.melrebex.broker.util.BitsUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * [N][N]</p>
 * [totalSize4Byte][totalSize4Byte][{[blockSize4Byte][uncompressSize4Byte][compressStream]}*] </p>
 *
 *
 */
public final class GzipCompressorV1 extends CloseAdapter{
	private static final boolean INNER_DEBUG = false;
	public static final int DEFAULT_BLOCK_SIZE = 56 * 1024;
	public static final int DEFAULT_SIZE_ASSIGN_BLOCK_SIZE = 8;
	public static final int DEFAULT_COMPRESS_LEVEL = 9;
	/**
	 * False keeps the zlib header and checksum around each deflate stream.
	 */
	public static final boolean COMPRESS_NOWRAP = false;
	protected static final int BUFFER_DEPTH = 12;
	
	public static final GzipCompressorV1 getInstance(){
		return new GzipCompressorV1();
	}
	
	/**
	 * Reads the integer at the current read point and returns true only when the bytes remaining
	 * equal it plus 8, for example 1000 with 1008 remaining; any failure returns false.
	 */
	public static final boolean isAbleToDecompress(BufferedRandomAccessStream stream){
		try{
			int totalCompressedSize = BufferedRandomAccessStreamUtil.getInteger(stream, stream.getCurrentReadPoint());
			if(stream.getRemain() != (totalCompressedSize + DEFAULT_SIZE_ASSIGN_BLOCK_SIZE))
				return false;
		}catch (Throwable e) {
			return false;
		}
		
		return true;
	}
	
	public static final void decompressBlockStream(InputStream in, OutputStream out, long length) throws Exception{
		int processPoint = 0;
		final int totalCompressedSize = SerializeCodecs.decodeInteger(in);
		// A non-positive length skips the frame check.
		if(length > 0 && length != (totalCompressedSize + DEFAULT_SIZE_ASSIGN_BLOCK_SIZE))
			throw new RuntimeException(ResourceContext.getBundledMessage("different.total.size", String.valueOf(length), String.valueOf(totalCompressedSize)));
		final int totalContentsSize = SerializeCodecs.decodeInteger(in);

		int remain = totalCompressedSize;
		while(remain > 0){
			final int compressSize = SerializeCodecs.decodeInteger(in);
			final int originalSize = SerializeCodecs.decodeInteger(in);
			
			// Each block uses its compressed bytes plus its 8-byte header; for example, a total of
			// 2016 over two blocks of 1000 ends at 0.
			remain -= compressSize + DEFAULT_SIZE_ASSIGN_BLOCK_SIZE;
			processPoint += originalSize;
			
			copyStream(in, out, false, 0, compressSize, originalSize);
		}
		
		// The original sizes of all blocks must add up to the declared length.
		if(totalContentsSize != processPoint)
			throw new RuntimeException(ResourceContext.getBundledMessage("different.size", String.valueOf(processPoint),String.valueOf(totalContentsSize)));
	}
	
	/**
	 * Requires the stream to start empty at position 0, because the placeholder at offset 0 and
	 * the final total are derived from absolute write points.
	 */
	public static final void compressBlockStream(InputStream in, BufferedRandomAccessStream stream, int compressLevel, int length, int blockSize) throws Exception{
		OutputStream out = null;
		int remain = length;
		long writeStartPoint = -1, writeEndPoint = -1;
		byte[] number = null;
		
		try{
			out = stream.getOutputStream();
			
			number = ArrayContainer.getByteArray(2);
			
			SerializeCodecs.encodeInteger(0, out); //for next position
			SerializeCodecs.encodeInteger(length, out);
			while(remain > 0){
				// With blockSize 57344, a length of 120000 splits into blocks of 57344, 57344 and
				// 5312.
				final int originalSize = Math.min(remain, blockSize);
				
				writeStartPoint = stream.getCurrentWritePoint(); 
				
				SerializeCodecs.encodeInteger(0, out);
				SerializeCodecs.encodeInteger(originalSize, out);
				
				copyStream(in, out, true, compressLevel, originalSize, -1);
				
				writeEndPoint = stream.getCurrentWritePoint(); 
				
				// Bytes written for this block minus its own 8-byte header.
				final int compressSize = (int)(writeEndPoint - writeStartPoint & 0xFFFFFFFF) - DEFAULT_SIZE_ASSIGN_BLOCK_SIZE;
				BitsUtil.putInt(number, 0, compressSize);
				// Patches the compressed size into the zero placeholder at the start of the block.
				BufferedRandomAccessStreamUtil.writeRandomPosition(stream, writeStartPoint, number, 0, 4);
				
				remain -= originalSize;
			}
			
			final int totalCompressSize = BitsUtil.getInteger(stream.getCurrentWritePoint()) - DEFAULT_SIZE_ASSIGN_BLOCK_SIZE;
			BitsUtil.putInt(number, 0, totalCompressSize);
			BufferedRandomAccessStreamUtil.writeRandomPosition(stream, 0, number, 0, 4);
		}finally{
			ObjectFinalizer.close(out);
			ArrayContainer.recycleByteArray(number);
		}
	}

	/**
	 * Feeds up to length bytes from source through a new compressor or decompressor and buffers
	 * the result. When orginal is positive, the result is written to target only if it has exactly
	 * orginal bytes; a mismatch is reported through ExceptionGW.filterMessage and nothing is
	 * written.
	 */
	private static final void copyStream(InputStream source, OutputStream target, boolean compress, int level, long length, long orginal) throws Exception{
		long remain = length;
		GzipCompressorV1 compressor = null;
		byte[] buffer = null;
		long copy = 0;
		BufferedRandomAccessStream stream = null;
		OutputStream out = null;
		try{
			stream = BufferedRandomAccessStream.getInstance(BUFFER_DEPTH);
			out = stream.getOutputStream();
			buffer = ArrayContainer.getStreamCopyBuffer();
			compressor = GzipCompressorV1.getInstance();
			if(compress)
				compressor.openCompress(out, level);
			else
				compressor.openDecompress(out);
			
			int bufferLength = buffer.length;
			
			while(remain > 0){
				// Reads never exceed the remaining count, so bytes of the next block stay in
				// source.
				int size = source.read(buffer,0 ,(int)Math.min(bufferLength, remain));
				// An early end of input stops the loop here; the shortfall is reported after
				// cleanup.
				if(size < 0)
					break;
				compressor.write(buffer, 0, size);
				copy += size;
				remain -= (long)size;
				if(remain == 0) break;
			}
			compressor.flush();
			final long tempSize = stream.remain();
			if(orginal > 0 && orginal != tempSize){
				ExceptionGW.filterMessage(ResourceContext.getBundledMessage("block.uncompress.size.different", String.valueOf(orginal), String.valueOf(tempSize)));
				return;
			}
			// Closed before dumping so that buffered output reaches the stream.
			ObjectFinalizer.close(out);
			out = null;
			stream.dump(target);
		}finally{
			ObjectFinalizer.close(out);
			ObjectFinalizer.close(stream);
			ObjectFinalizer._finalize(compressor);
			ArrayContainer.recycleByteArray(buffer);
		}
		if(length != copy)
			ExceptionGW.filterMessage(ResourceContext.getBundledMessage("copy.stream.remain", String.valueOf(length), String.valueOf(copy)));
		
		return;
	}
	
	protected static final byte[] BLANK_BUFFER = ArrayContainer.getByteArray(BUFFER_DEPTH);
	protected static final int bufsize = BLANK_BUFFER.length;
	static {
		// Zero-filled explicitly because arrays from ArrayContainer can be recycled ones.
		for (int i = 0; i < bufsize; i++)
			BLANK_BUFFER[i] = 0;
	}
	
	protected byte[] buf = null;
	protected boolean compress;
	protected OutputStream out;
	protected final Deflater compresser = new Deflater(9, COMPRESS_NOWRAP);
	protected final Inflater decompresser = new Inflater(COMPRESS_NOWRAP);

	public GzipCompressorV1() {
		buf = ArrayContainer.getByteArray(BUFFER_DEPTH); //do not enter BLANK_BUFFER.
	}

	/**
	 * Clears buf before each deflate or inflate round. It copies bufsize bytes, so buf must be at
	 * least that long.
	 */
	final void initBuffer(){
		System.arraycopy(BLANK_BUFFER, 0, buf, 0, bufsize);
	}
	
	public final void openCompress(OutputStream _out) {
		openCompress(_out, DEFAULT_COMPRESS_LEVEL);
	}

	public final void openCompress(OutputStream _out, int level) {
		compress = true;
		out = _out;
		// Reset lets a reused Deflater start a new stream at the chosen level.
		compresser.reset();
		compresser.setLevel(level);
	}

	public final void openDecompress(OutputStream _out) {
		compress = false;
		out = _out;
		decompresser.reset();
	}

	public void write(byte[] b) throws IOException, DataFormatException {
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException,	DataFormatException {
		if(len == 0) return; //skip
		if (compress)
			compress(b, off, len);
		else
			decompress(b, off, len);
	}

	/**
	 * Sets out to null afterwards, so a further write needs a new open call first.
	 */
	public final void flush() throws IOException, DataFormatException {
		if (compress)
			flushCompress();
		else
			flushDecompress();
		out.flush();
		out = null; //buffered close
	}

	private final void compress(byte[] b, int off, int len) throws IOException {
		compresser.setInput(b, off, len);
		initBuffer();
		
		int compressedDataLength = -1;
		// deflate returns 0 once it needs more input, so this loop drains all output for the
		// current input.
		while ((compressedDataLength = compresser.deflate(buf)) > 0){
			out.write(buf, 0, compressedDataLength);
		}
	}
	
	private final void flushCompress() throws IOException {
		// finish makes the following deflate calls emit the remaining data and the stream trailer.
		compresser.finish(); //last step operation
		initBuffer();
		
		int compressedDataLength = -1;
		while ((compressedDataLength = compresser.deflate(buf)) > 0){
			out.write(buf, 0, compressedDataLength);
		}
		out.flush();
	}

	private final void decompress(byte[] b, int off, int len)throws IOException, DataFormatException {
		decompresser.setInput(b, off, len);
		initBuffer();
		
		int compressedDataLength = -1;
		while ((compressedDataLength = decompresser.inflate(buf)) > 0){
			out.write(buf, 0, compressedDataLength);
		}
	}
	
	private final void flushDecompress() throws IOException, DataFormatException {
		initBuffer();

		int compressedDataLength = -1;
		// Drains any output still held from the last input.
		while ((compressedDataLength = decompresser.inflate(buf)) > 0){
			out.write(buf, 0, compressedDataLength);
		}
		out.flush();
	}

	@Override
	protected void innerClose() {
		ArrayContainer.recycleByteArray(buf);
		buf = null;
		compresser.end();
		decompresser.end();
	}

}
