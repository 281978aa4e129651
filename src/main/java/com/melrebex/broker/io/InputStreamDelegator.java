/*
 * Forwards every InputStream call to a delegate that can be replaced, so one wrapper can be
 * pointed at different streams through assign.
 */
package com.melrebex.broker.io;

import java.io.IOException;
import java.io.InputStream;

public final class InputStreamDelegator extends InputStream {
	public InputStreamDelegator() {
	}
	public InputStreamDelegator(InputStream in) {
		assign(in);
	}
	public final void assign(InputStream in) {
		delegate = in;
	}
	InputStream delegate = null;
	@Override
	public final int read() throws IOException {
		return delegate.read();
	}
	@Override
	public final int available() throws IOException {
		return delegate.available();
	}
	@Override
	public final synchronized void mark(int readlimit) {
		delegate.mark(readlimit);
	}
	@Override
	public final boolean markSupported() {
		return delegate.markSupported();
	}
	@Override
	public final int read(byte[] b, int off, int len) throws IOException {
		return delegate.read(b, off, len);
	}
	@Override
	public final int read(byte[] b) throws IOException {
		return delegate.read(b);
	}
	@Override
	public final synchronized void reset() throws IOException {
		delegate.reset();
	}
	@Override
	public final long skip(long n) throws IOException {
		return delegate.skip(n);
	}

	/**
	 * Only drops the delegate reference and does not close the delegate, so its owner must close
	 * it. Any read after this, or before assign, throws NullPointerException.
	 */
	@Override
	public final void close() throws IOException {
		super.close();
		delegate = null;
	}
}
