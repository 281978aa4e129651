/*
 * Client connector configuration that adds a connect timeout to the shared non-blocking settings.
 * The timeout starts at -1 and is only stored and returned here.
 */
package com.melrebex.broker.service.net.nio.transport.socket;

import com.melrebex.broker.service.net.core.IoConnectorConfig;
import com.melrebex.broker.service.net.nio.NonBlockedIoServiceConfigAdapter;

public final class NonBlockedClientSocketConfig extends NonBlockedIoServiceConfigAdapter implements IoConnectorConfig {
	int connectTimeout = -1;

	public final int getConnectTimeout() {
		return this.connectTimeout;
	}

	public final void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}
}
