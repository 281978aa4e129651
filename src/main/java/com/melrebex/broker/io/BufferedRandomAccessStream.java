package com.melrebex.broker.io;

import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.util.ArrayContainer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * RandomAccessStream with a memory buffer of 2^depth bytes in front: data stays in buf until it overflows,
 * then it moves to a temporary RandomAccessStream (file). read point and write point are kept apart.
 * While accessFile is null, buf holds positions 0..writePoint; after that the file holds 0..writePoint - bufWritePoint
 * and buf holds the tail still to be flushed.
 */
public final class BufferedRandomAccessStream implements IRandomAccessStream {

	public static final BufferedRandomAccessStream getInstance(int depth) {
		return new BufferedRandomAccessStream(depth);
	}

	public static final BufferedRandomAccessStream getClone(BufferedRandomAccessStream source) throws IOException {
		// The buf length is a power of two, so its trailing-zero count gives the depth back.
		// Example: 8192 bytes gives 13.
		BufferedRandomAccessStream clone = getInstance(Integer.numberOfTrailingZeros(source.buf.length));
		// Writes through the clone's inner stream directly, so the clone's mask records no write.
		source.dump(clone.output);
		clone.readPoint = source.readPoint;
		return clone;
	}

	byte[] buf;
	int bufWritePoint = 0;
	long writePoint = 0;
	private long readPoint = 0;

	final TrafficMask mask = TrafficMask.getInstance();
	/** spill file, null while the data fits in buf */
	private RandomAccessStream file = null;
	RandomAccessFile accessFile = null;

	private final InnerInputStream input = new InnerInputStream();
	private final InnerOutputStream output = new InnerOutputStream();

	private BufferedRandomAccessStream(int depth) {
		buf = ArrayContainer.getByteArray(depth);
	}

	public synchronized OutputStream getOutputStream() {
		// The same stream object is returned each time. Closing it ends this write on mask.
		mask.startWrite();
		return output;
	}

	public synchronized InputStream getInputStream() {
		mask.startRead();
		return input;
	}

	/**
	 * drops the data (and the spill file), read/write points back to 0.
	 */
	public synchronized void reset() {
		// buf is kept for reuse. Only the spill file is closed.
		ObjectFinalizer.close(file);
		file = null;
		accessFile = null;
		bufWritePoint = 0;
		writePoint = 0;
		readPoint = 0;
		mask.initialize();
	}

	@Override
	public synchronized void close() {
		// buf is set to null below, so a second close returns here.
		if (buf == null) {
			return;
		}
		reset();
		ObjectFinalizer.close(mask);
		ArrayContainer.recycleByteArray(buf);
		buf = null;
	}

	/**
	 * memory -> file: writes buf at its place in the file (creating the file first if needed).
	 */
	final synchronized void flushBuffer() throws IOException {
		// The spill file is created on the first overflow.
		if (accessFile == null) {
			file = RandomAccessStream.getInstance();
			accessFile = file.accessFile;
		}
		// buf holds the bytes from writePoint - bufWritePoint up to writePoint. Example:
		// writePoint 10000 and bufWritePoint 1808 writes them at file offset 8192.
		accessFile.seek(writePoint - bufWritePoint);
		accessFile.write(buf, 0, bufWritePoint);
		bufWritePoint = 0;
		file.setCurrentWritePoint(writePoint);
	}

	/**
	 * drops the bytes already read; the unread ones move to position 0.
	 */
	public synchronized void crop() throws IOException {
		if (readPoint == 0) {
			return;
		}
		if (accessFile == null) {
			// Example: with bufWritePoint 100 and readPoint 30, bytes 30..99 move to 0..69 and
			// both write points become 70.
			final int start = (int) readPoint;
			System.arraycopy(buf, start, buf, 0, bufWritePoint - start);
			bufWritePoint -= start;
			writePoint = bufWritePoint;
		} else {
			// buf is flushed first so the file holds every byte before cropping. Afterwards all
			// data is in the file and buf is empty.
			flushBuffer();
			file.setCurrentReadPoint(readPoint);
			file.crop();
			writePoint = file.getCurrentWritePoint();
		}
		readPoint = 0;
	}

	/**
	 * writes the whole content (0..writePoint) to out; the read point does not move.
	 */
	public synchronized void dump(OutputStream out) throws IOException {
		if (accessFile == null) {
			out.write(buf, 0, bufWritePoint);
			return;
		}
		flushBuffer();
		file.dump(out);
	}

	/**
	 * @return position of the first pattern at or after from, or -1
	 */
	public synchronized int findPattern(int from, byte[] pattern) throws IOException {
		final int length = pattern.length;
		byte[] chunk = null;
		try {
			chunk = ArrayContainer.getStreamCopyBuffer();
			// A match must end at or before writePoint. Example: with a 4096-byte chunk and a
			// 4-byte pattern, the next pass starts 4093 bytes later.
			for (long position = from; position + length <= writePoint; ) {
				final int size = BufferedRandomAccessStreamUtil.sampling(this, position, chunk, 0, (int) Math.min(chunk.length, writePoint - position));
				search:
				for (int i = 0; i + length <= size; i++) {
					for (int j = 0; j < length; j++) {
						if (chunk[i + j] != pattern[j]) {
							continue search;
						}
					}
					return (int) (position + i);
				}
				// the next chunk overlaps this one by length - 1 bytes
				position += size - length + 1;
			}
			return -1;
		} finally {
			// The copy buffer returns to the pool even when sampling throws.
			ArrayContainer.recycleByteArray(chunk);
		}
	}

	public synchronized void setReadPoint(long newReadPoint) {
		readPoint = newReadPoint;
	}

	public final long getCurrentReadPoint() {
		return readPoint;
	}

	public final long getCurrentWritePoint() {
		return writePoint;
	}

	public final long getBufferSize() {
		return writePoint;
	}

	public final long length() {
		return writePoint;
	}

	public final long remain() {
		return writePoint - readPoint;
	}

	public final int getRemain() {
		return (int) remain();
	}

	final synchronized int read(byte[] b, int off, int len) throws IOException {
		// Never reads past writePoint. len 0 returns 0, and no bytes left returns -1 for end of
		// stream.
		final int size = (int) Math.min(len, remain());
		if (size <= 0) {
			return len == 0 ? 0 : -1;
		}
		final int read = BufferedRandomAccessStreamUtil.sampling(this, readPoint, b, off, size);
		// readPoint advances only by what sampling returned.
		if (read > 0) {
			readPoint += read;
		}
		return read;
	}

	final synchronized void write(int b) throws IOException {
		// A full buf is flushed first, so there is always room for this byte.
		if (bufWritePoint == buf.length) {
			flushBuffer();
		}
		buf[bufWritePoint++] = (byte) b;
		writePoint++;
	}

	final synchronized void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			if (bufWritePoint == buf.length) {
				flushBuffer();
			}
			// Example: 10000 bytes into an empty 4096-byte buf go in pieces of 4096, 4096 and
			// 1808, with two flushes between them.
			final int size = Math.min(len, buf.length - bufWritePoint);
			System.arraycopy(b, off, buf, bufWritePoint, size);
			bufWritePoint += size;
			writePoint += size;
			off += size;
			len -= size;
		}
	}

	private final class InnerOutputStream extends OutputStream {
		@Override
		public void write(int b) throws IOException {
			BufferedRandomAccessStream.this.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			BufferedRandomAccessStream.this.write(b, off, len);
		}

		@Override
		public void close() {
			// Closing only ends the write on mask. The data stays.
			mask.endWrite();
		}
	}

	private final class InnerInputStream extends InputStream {
		private final byte[] single = new byte[1];

		@Override
		public int read() throws IOException {
			// Holds the outer lock so another read cannot overwrite the shared single-byte array
			// before it is returned.
			synchronized (BufferedRandomAccessStream.this) {
				return BufferedRandomAccessStream.this.read(single, 0, 1) < 1 ? -1 : single[0] & 0xFF;
			}
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return BufferedRandomAccessStream.this.read(b, off, len);
		}

		@Override
		public int available() {
			return getRemain();
		}

		@Override
		public void close() {
			mask.endRead();
		}
	}
}
