/*
 * Transport-level operations of one session: state checks, close, interrupt, flush, and queuing
 * buffers for writing.
 */
package com.melrebex.broker.service.net.core;

public interface IoFeature {

	IoSession getSession();

	boolean isConnected();

	boolean isClosed();

	void close();

	void interrupt();

	void flush();

	// message push into write-buffer-queue
	//
	void write(CommunicationBuffer data) throws Exception;
}
