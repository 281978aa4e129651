/*
 * Declares a single open step for a sub-stream, which may throw IOException.
 */
package com.melrebex.broker.io;

import java.io.IOException;

public interface IRandomSubStream {
	void open() throws IOException;
}
