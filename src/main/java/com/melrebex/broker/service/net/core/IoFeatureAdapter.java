/*
 * Base for IoFeature implementations that fixes the owning session at construction.
 */
package com.melrebex.broker.service.net.core;

public abstract class IoFeatureAdapter implements IoFeature {

	protected final IoSession session;

	protected IoFeatureAdapter(IoSession session) {
		this.session = session;
	}

	@Override
	public IoSession getSession() {
		return session;
	}
}
