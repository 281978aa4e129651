/*
 * Declares a write that takes a byte rather than OutputStream's int.
 */
package com.melrebex.broker.io;

import java.io.IOException;

/**
 * @see java.io.OutputStream:same interface
 */
public interface IByteWriteOutputStream {
	void write(byte byteData) throws IOException;
}
