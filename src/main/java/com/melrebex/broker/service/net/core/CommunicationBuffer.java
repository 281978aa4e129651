/*
 * Holds message bytes in a BufferedRandomAccessStream sized by a depth value, together with one
 * attached object. Content is written through getOutputStream or the load methods, and it is read
 * through getInputStream, with rewindInputStream to start again from the beginning. Closing
 * releases the stream and drops the attachment. encodeTransferObject builds the same
 * header-then-body layout as ObjectCodec.encode for messages that serialize themselves.
 */
package com.melrebex.broker.service.net.core;

import com.melrebex.broker.io.BufferedRandomAccessStream;
import com.melrebex.broker.io.BufferedRandomAccessStreamUtil;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.io.StreamSerializable;
import com.melrebex.broker.lang.CloseAdapter;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.BitsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CommunicationBuffer extends CloseAdapter {

	public static final byte TYPE_FIXED_ARRAY = 1;
	public static final byte TYPE_APPENDABLE_ARRAY = 2;
	public static final byte TYPE_SWITCH_STREAM = 3;

	// constructor of array
	//
	public static final CommunicationBuffer getArrayInstance(int depth) {
		// Instances can only be made through this method, which passes depth unchanged to
		// BufferedRandomAccessStream.getInstance.
		return new CommunicationBuffer(depth);
	}

	// serializes the message into a new buffer behind a length header
	//
	public static final CommunicationBuffer encodeTransferObject(
			StreamSerializable message, int bufferDepth) throws Exception {
		CommunicationBuffer targetArray = null;
		OutputStream out = null;
		try {
			targetArray = CommunicationBuffer.getArrayInstance(bufferDepth);
			out = targetArray.getOutputStream();
			// The zero takes the length slot that decoders read first. On failure the buffer is
			// closed before rethrowing; on success the caller owns it.
			SerializeCodecs.encodeInteger(0, out);
			message.serialize(out);
			// buffer writing
			//
			targetArray.calculateActualSize();
			return targetArray;
		} catch (Throwable e) {
			ObjectFinalizer.close(targetArray);
			throw new RuntimeException(ResourceContext.getBundledMessage("encode.write.fail"), e);
		} finally {
			ObjectFinalizer.close(out);
		}
	}

	/**
	 * Caller-defined object carried with the buffer and cleared on close.
	 */
	Object attach = null;
	final BufferedRandomAccessStream stream;

	private CommunicationBuffer(int depth) {
		super(true);
		stream = BufferedRandomAccessStream.getInstance(depth);
	}

	@Override
	protected void innerClose() {
		ObjectFinalizer.close(stream);
		attach = null;
	}

	public final Object getAttach() {
		return attach;
	}

	public final void setAttach(Object attach) {
		this.attach = attach;
	}

	public void reset() {
		stream.reset();
	}

	public OutputStream getOutputStream() throws IOException {
		return stream.getOutputStream();
	}

	public InputStream getInputStream() throws IOException {
		return stream.getInputStream();
	}

	public int getRemain() {
		return BitsUtil.getInteger(stream.remain());
	}

	public void calculateActualSize() throws IOException {
		BufferedRandomAccessStreamUtil.fixActualActiveSize(stream);
	}

	/**
	 * @return raw stream
	 */
	public final BufferedRandomAccessStream getStream() {
		return stream;
	}

	/**
	 * 
	 * rewind
	 * 
	 * @throws IOException
	 */
	public final void rewindInputStream() throws IOException {
		// Moving the read point to zero lets content already written be read again from the start.
		stream.setReadPoint(0);
	}

	/**
	 * Each call opens the stream's output side and closes it in finally, even when the write
	 * throws.
	 */
	public final void loadByteArray(byte[] src, int off, int len) throws Exception {
		OutputStream out = null;
		try {
			out = stream.getOutputStream();
			out.write(src, off, len);
		} finally {
			ObjectFinalizer.close(out);
		}
	}

	/**
	 * The file stream is opened and closed here, and length -1 asks the copy for everything in the
	 * file.
	 */
	public final void loadFile(File file) throws Exception {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			loadInputStream(in, -1);
		} finally {
			ObjectFinalizer.close(in);
		}
	}

	public final void loadInputStream(InputStream in) throws Exception {
		// loading all(current cursor ~)
		//
		loadInputStream(in, -1);
	}

	/**
	 * The caller's input stream is left open; only the output side obtained here is closed. A
	 * length of -1 is what the other load methods pass in order to copy all remaining input.
	 */
	public final void loadInputStream(InputStream in, long length) throws Exception {
		OutputStream out = null;
		try {
			out = stream.getOutputStream();
			IOUtil.copyStreamFixedLength(in, out, length);
		} finally {
			ObjectFinalizer.close(out);
		}
	}
}
