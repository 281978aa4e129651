/*
 * Connector configuration that adds a connect timeout to the common service settings.
 */
package com.melrebex.broker.service.net.core;

public interface IoConnectorConfig extends IoServiceConfig {

	int getConnectTimeout();

}
