/*
 * Base for connectors that holds the required connector-config, which can also be set in code.
 */
package com.melrebex.broker.service.net.core;

import com.melrebex.broker.annotation.MemberField;

import java.io.IOException;

public abstract class IoConnectorAdapter extends IoServiceBase implements IoConnector {

	/**
	 * close does nothing, so closing the connector changes no state held here.
	 */
	@Override
	public final void close() throws IOException {}

	@Override
	public final IoConnectorConfig getConnectorConfig() {
		return connectorConfig;
	}

	public final void setConnectorConfig(IoConnectorConfig connectorConfig) {
		this.connectorConfig = connectorConfig;
	}

	@MemberField(elementName = "connector-config", nullable = false)
	IoConnectorConfig connectorConfig = null;
}
