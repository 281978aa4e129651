/*
 * Collects written bytes in a growing array borrowed from ResourceContext, in the manner of
 * ByteArrayOutputStream. check grows the array by raising depth, treating capacity as 1 << depth,
 * copies the data over and returns the old array to the pool. An instance is unusable until open()
 * borrows its first array, which getInstance does. After close() or extractRawByteArrayAndClose(),
 * validate makes every later call throw. When AbnormalCloseEvent is available, the instance's
 * lifecycle is reported under a unique id.
 */
package com.melrebex.broker.io;

import com.melrebex.broker.lang.AbnormalCloseEvent;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.lang.ThreadAttribute;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.UniqueKey;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * @see java.io.ByteArrayOutputStream:same interface
 */
public final class ExtendedByteArrayOutputStream extends java.io.OutputStream implements IByteWriteOutputStream {
	/**
	 * Only the first count bytes are data; the array may be longer.
	 */
	protected byte buf[];
	protected int count;

	public static final ExtendedByteArrayOutputStream getInstance(){
		ExtendedByteArrayOutputStream instance = new ExtendedByteArrayOutputStream();
		instance.open();
		return instance;
	}
	private static final int INIT_DEPTH = 5;
	private static final int MAX_DEPTH = 25;
	protected int depth = INIT_DEPTH;
	/**
	 * Both flags start true, so an instance that was constructed but never opened rejects every
	 * call.
	 */
	private boolean closed = true;
	private boolean extract = true;
	/**
	 * [CONSTRUCTOR]
	 */
	protected ExtendedByteArrayOutputStream() {
		// eventFlag is fixed here, so tracking stays on or off for the instance's whole life. id
		// is set only when tracking is on.
		if(this.eventFlag = AbnormalCloseEvent.isAvailable()) {
			this.id = getClass().getName().concat(":").concat(UniqueKey.getUniqueKey());
			AbnormalCloseEvent.fireInstanceCreated(this.id);
		}else {
			id = null;
		}
	}
	final transient boolean eventFlag;
	final transient String id;

	/**
	 * [特定の位置に上書きが可能]
	 * @param _off
	 * @param _b
	 */
	public synchronized void writeAt(int _off, byte _b){
		// Overwrites a byte already written. An offset at or past count is reported instead of
		// extending the data.
		if(_off < count) {
			buf[_off] = _b;
			return;
		}
		ExceptionGW.filterMessage(-1, StringUtils.getSequenceMappedMessage("out.of.bound", String.valueOf(count), String.valueOf(_off)));
	}

	/**
	 * @see java.io.ByteArrayOutputStream#writeTo
	 */
	public void writeTo(OutputStream _out) throws IOException {
		validate();
		_out.write(buf, 0, count);
	}

	/**
	 * @see java.io.OutputStream
	 */
	public synchronized void write(int _b) throws IOException {
		write((byte)_b);
	}

	/**
	 * @see IByteWriteOutputStream#write(byte)
	 */
	public synchronized void write(byte _b) throws IOException {
		validate();
		check(1);
		buf[count++] = _b;
	}

	/**
	 * @see java.io.OutputStream
	 */
	public synchronized void write(byte b[], int off, int len){
		validate();
		if ((off < 0) || (off > b.length) || (len < 0) || (off + len > b.length) || (off + len < 0)) {
			throw new IndexOutOfBoundsException(new StringBuilder("TARGET : ").append(b.length).append(" OFF: ").append(off).append(" LEN: ").append(len).toString());
		}
		if (len == 0) {
			return;
		}
		check(len);
		System.arraycopy(b, off, buf, count, len);
		count += len;
	}
	/**
	 * [クローズ済みまたは取り出し済みの場合は例外]
	 */
	protected void validate() {
		// Passes only while the stream is open and not extracted. Otherwise it reports through
		// AbnormalCloseEvent when tracking is on and throws RuntimeException.
		if(!this.closed && !this.extract) {
			return;
		}
		if(eventFlag) {
			AbnormalCloseEvent.fireTryOpenForAlreadyOpenInstance(this.id);
		}
		throw new RuntimeException("already close instance");
	}
	/**
	 * @see #toByteArray
	 */
	public byte[] extractRawByteArrayAndClose() {
		// Hands over the internal array itself, which may be longer than the data. Read size()
		// first, because size() throws after this call.
		validate();
		byte[] value = buf;
		buf = null;
		this.extract = true;
		return value;
	}
	/**
	 * @see #toByteArray
	 */
	public final byte[] getSharedByteArray() {
		// Returns the internal array, not a copy. Bytes past size() are not data, and later growth
		// replaces the array.
		validate();
		return buf;
	}

	/**
	 * @see java.io.ByteArrayOutputStream#toByteArray
	 */
	public synchronized byte[] toByteArray() {
		validate();
		byte newbuf[] = new byte[count];
		System.arraycopy(buf, 0, newbuf, 0, count);
		return newbuf;
	}

	/**
	 * @see java.io.ByteArrayOutputStream#reset
	 */
	public synchronized void reset() {
		// A grown array goes back to the pool and a fresh initial-depth array is borrowed. An
		// array still at the initial depth is kept, and only count is cleared.
		validate();
		if(INIT_DEPTH != depth) {
			ResourceContext.recycleByteArray(buf);
			buf = ResourceContext.getByteArray(INIT_DEPTH);
			depth = INIT_DEPTH;
		}
		count = 0;
	}
	/**
	 * @see java.io.ByteArrayOutputStream#size
	 */
	public int size() {
		validate();
		return count;
	}

	/**
	 * [必要に応じてバッファを2のべき乗サイズに拡張]
	 */
	private void check(int len){
		// Grows the array so that count plus len stays below capacity. For example, at depth 5
		// with count 30 and len 5, newLength 35 stops the loop at depth 6 since 35 < 64, and the
		// 30 bytes are copied over. At MAX_DEPTH the message is reported and no array is
		// allocated.
		validate();
		int newLength = count + len;
		if(null == buf) {
			ExceptionGW.filterMessage(-1, StringUtils.getSequenceMappedMessage("buffer.instance.is.null"));
			return;
		}
		if(newLength < buf.length){
			return;
		}
		do {
			if(MAX_DEPTH <= depth) {
				ExceptionGW.filterMessage(-1, StringUtils.getSequenceMappedMessage("unsupport long size", String.valueOf(newLength)));
				return;
			}
			depth++;
		}while(newLength >= 1 << depth);

		byte[] newbuf = ResourceContext.getByteArray(depth);
		System.arraycopy(buf, 0, newbuf, 0, count);
		ResourceContext.recycleByteArray(buf);
		buf = newbuf;
	}
	@Override
	public String toString() {
		return toString(ThreadAttribute.getCharset());
	}

	/**
	 * @see java.io.ByteArrayOutputStream#toString(String)
	 * @param _enc
	 * @return
	 */
	public String toString(String _enc) {
		validate();
		try {
			return new String(buf, 0, count, _enc);
		}catch(UnsupportedEncodingException ex){
			CommonLogGW.warn(ResourceContext.getBundledMessage("unsupport.charset", _enc));
			return new String(buf, 0, count);
		}
	}
	/**
	 * @see #toString(String)
	 */
	public String toString(int begin, int length) {
		return toString(begin, length, ThreadAttribute.getCharset());
	}
	/**
	 * @see #toString(String)
	 */
	public String toString(int begin, int length, String _enc) {
		// Reads the raw array from begin without checking against count.
		validate();
		try {
			return new String(buf, begin, length, _enc);
		}catch(UnsupportedEncodingException ex){
			CommonLogGW.warn(ResourceContext.getBundledMessage("unsupport.charset", _enc));
			return new String(buf, begin, length);
		}
	}
	protected final void open() {
		buf = ResourceContext.getByteArray(INIT_DEPTH);
		count = 0;
		depth = INIT_DEPTH;
		closed = false;
		extract = false;
		if(eventFlag) {
			AbnormalCloseEvent.fireInstanceActivated(this.id);
		}
	}
	/**
	 * Repeat calls return at the closed check. The first call recycles the array and reports the
	 * close when tracking is on.
	 */
	@Override
	/**
	 * Closes the output stream. Must be called
	 * in order to free up resources. Once closed, method calls often
	 * throw exceptions to indicate the stream is closed.
	 */
	public void close() throws IOException {
		super.close();
		if(closed) {
			return;
		}
		closed = true;
		ResourceContext.recycleByteArray(buf);
		buf = null;
		this.closed = true;
		if(this.eventFlag) {
			AbnormalCloseEvent.fireInstanceClosed(this.id);
		}
	}
	@Override
	protected void finalize() {
		if(closed) {
			return;
		}
		if(eventFlag) {
			AbnormalCloseEvent.fireUnclosedInstanceFound(id);
		}else {
			CommonLogGW.warn(ResourceContext.getBundledMessage("unclose.instance.occur"));
		}
		ObjectFinalizer.close(this);
	}
}
