/*
 * Wraps another OutputStream and passes single-byte writes, array writes and flush straight
 * through to it.
 */
package com.melrebex.broker.io;

import java.io.IOException;
import java.io.OutputStream;

public final class OutputStreamDelegator extends OutputStream {
	public OutputStreamDelegator(OutputStream out) {
		delegate = out;
	}
	OutputStream delegate = null;
	@Override
	public final void write(int b) throws IOException {
		delegate.write(b);
	}
	@Override
	public final void write(byte[] b, int off, int len) throws IOException {
		delegate.write(b, off, len);
	}
	@Override
	public final void flush() throws IOException {
		delegate.flush();
	}

	@Override
	public final void close() throws IOException {
		// close leaves the wrapped stream open and only drops the reference, so writing after
		// close throws NullPointerException.
		super.close();
		delegate = null;
	}
}
