/*
 * Unchecked exception that carries the IoSession in which protocol handling failed.
 */
package com.melrebex.broker.service.net;

import com.melrebex.broker.service.net.core.IoSession;

public final class ProtocolCrashException extends RuntimeException {
	private static final long serialVersionUID = 5903466644571930527L;
	public ProtocolCrashException(IoSession session,
			String msg) {
		super(msg);
		this.session = session;
	}
	/**
	 * Set once in the constructor; holds whatever the caller passed, including null.
	 */
	final IoSession session;
	public final IoSession getSession() {
		return session;
	}
}
