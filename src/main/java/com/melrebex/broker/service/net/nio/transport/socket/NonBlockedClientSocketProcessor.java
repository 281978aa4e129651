/*
 * Socket processor for client connections; passes false to the base constructor.
 */
package com.melrebex.broker.service.net.nio.transport.socket;

public final class NonBlockedClientSocketProcessor extends NonBlockedSocketProcessor {
	public NonBlockedClientSocketProcessor() throws Exception {
		super(false);
	}
}
