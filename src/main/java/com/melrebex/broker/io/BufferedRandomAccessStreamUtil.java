/*
 * Reads, overwrites and loads bytes of a BufferedRandomAccessStream that keeps its data either in
 * the in-memory buf or, once accessFile is set, in a random access file. Each method locks the
 * stream. The file paths first flush pending buffered bytes, then seek, do their work and restore
 * the previous file pointer in finally, so later appends continue where they left off. A four-byte
 * size header sits at offset 0, written by fixActualActiveSize, and getInteger reads four-byte
 * values back through sampling.
 */
package com.melrebex.broker.io;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.BitsUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BufferedRandomAccessStreamUtil {
	/**
	 * Copies len bytes starting at position into b. In memory mode it copies nothing and returns 0
	 * unless at least position plus len bytes have been written, so bytes 8 to 11 need
	 * bufWritePoint of 12 or more.
	 */
	public static final int sampling(BufferedRandomAccessStream stream, long position, byte[] b, int off, int len) throws IOException {
		synchronized(stream) {
			if(null == stream.accessFile) {
				/**
				 * [メモリ上のバッファから直接取得]
				 */
				int arrayPosition = (int) (position & ~0L);
				if(stream.bufWritePoint < arrayPosition + len) {
					return 0;
				}
				System.arraycopy(stream.buf, arrayPosition, b, off, len);
				return len;
			}

			long currentPosition = stream.accessFile.getFilePointer();
			/**
			 * [ランダムアクセスファイルに一度処理]
			 */
			if(0 < stream.bufWritePoint) {
				// Flushing first makes bytes still held in buf visible to the file read below.
				stream.flushBuffer();
			}
			if(stream.writePoint < position + len) {
				ExceptionGW.filterMessage("invalid.states.for.append.mode.sampling", new String[]{stream.mask.toString(), String.valueOf(stream.writePoint), String.valueOf(position), String.valueOf(len)});
				/**
				 * [通常はここに来ない]
				 */
				return -1;
			}
			try {
				stream.accessFile.seek(position);
				return stream.accessFile.read(b, off, len);
			}finally {
				stream.accessFile.seek(currentPosition);
			}
		}
	}
	/**
	 * [指定位置への書き込み]
	 * @param position
	 * @throws IOException 
	 */
	public static void writeRandomPosition(BufferedRandomAccessStream stream, long position, byte[] b, int offset, int length) throws IOException {
		// Overwrites bytes in place without moving the append point, after rejecting any range
		// that ends past getBufferSize. In memory mode the range must end strictly before
		// buf.length.
		synchronized(stream) {
			long bufferSize = stream.getBufferSize();
			if(position + length > bufferSize) {
				ExceptionGW.filterMessage("random.write.size.exceed", new String[]{String.valueOf(position), String.valueOf(length), String.valueOf(bufferSize)});
				return;
			}
			if(null == stream.accessFile && BitsUtil.getInteger(position) + length < stream.buf.length) {
				System.arraycopy(b, offset, stream.buf, BitsUtil.getInteger(position), length);
				return;
			}
			if(stream.bufWritePoint > 0) {
				stream.flushBuffer();
			}
			long currentPosition = stream.accessFile.getFilePointer();
			try {
				stream.accessFile.seek(position);
				stream.accessFile.write(b, offset, length);
			}finally {
				stream.accessFile.seek(currentPosition);
			}
		}
	}
	/**
	 * Copies the input into the stream's output stream until read returns zero or less, and closes
	 * that output stream even when copying fails.
	 */
	public static final void load(BufferedRandomAccessStream stream, InputStream in) throws Exception {
		synchronized(stream) {
			int read = -1;
			OutputStream out = null;
			byte[] buffer = null;
			try {
				buffer = ResourceContext.getByteArray(10);
				out = stream.getOutputStream();
				while(0 < (read = in.read(buffer))) {
					out.write(buffer, 0, read);
				}
			}finally {
				ObjectFinalizer.close(out);
			}
		}
	}

	/**
	 * [有効な実行サイズの修正]
	 */
	public static void fixActualActiveSize(BufferedRandomAccessStream stream) throws IOException {
		// Stores getRemain() minus the four header bytes as an int at offset 0, in buf or in the
		// file.
		synchronized(stream) {
			/**
			 * [INIT_PROPERTY_LENGTHを考慮]
			 */
			final int actualSize = stream.getRemain()  - 4;
			if(null == stream.accessFile) {
				BitsUtil.putInt(stream.buf, 0, actualSize);
				return;
			}

			long currentPosition = stream.accessFile.getFilePointer();
			byte[] buffer = null;
			try {
				buffer = ResourceContext.getByteArray(2);
				BitsUtil.putInt(buffer, 0, actualSize);
				stream.accessFile.seek(0);
				stream.accessFile.write(buffer, 0, 4);
			}finally {
				ResourceContext.recycleByteArray(buffer);
				stream.accessFile.seek(currentPosition);
			}
		}
	}
	/**
	 * Reads four bytes at position through sampling and decodes them with BitsUtil.getInt. An
	 * IOException yields -1, and the pooled array is recycled in every case.
	 */
	public static final int getInteger(BufferedRandomAccessStream stream, long position) {
		byte[] buf = null;
		try {
			buf = ResourceContext.getByteArray(2);
			sampling(stream, position, buf, 0, 4);
			return BitsUtil.getInt(buf, 0);
		}catch(IOException ex) {
			return -1;
		}finally {
			ResourceContext.recycleByteArray(buf);
		}
	}
}
