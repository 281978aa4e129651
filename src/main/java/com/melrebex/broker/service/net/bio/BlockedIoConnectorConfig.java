/*
 * Connector configuration that combines blocking service settings with IoConnectorConfig.
 */
package com.melrebex.broker.service.net.bio;

import com.melrebex.broker.service.net.core.IoConnectorConfig;

public interface BlockedIoConnectorConfig extends BlockedIoServiceConfig, IoConnectorConfig {

}
