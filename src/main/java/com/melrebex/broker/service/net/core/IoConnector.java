/*
 * Client-side service that opens a session from its connector configuration.
 */
package com.melrebex.broker.service.net.core;

public interface IoConnector extends IoService {

	IoConnectorConfig getConnectorConfig();

	IoSession connect() throws Exception;

}
