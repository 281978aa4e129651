/*
 * Socket processor for accepted server connections; passes true to the base constructor.
 */
package com.melrebex.broker.service.net.nio.transport.socket;

public final class NonBlockedServerSocketProcessor extends NonBlockedSocketProcessor {
	public NonBlockedServerSocketProcessor() throws Exception {
		super(true);
	}
}
