/*
 * Joins the non-blocking service settings with the connector settings and declares nothing of its
 * own.
 */
package com.melrebex.broker.service.net.nio;

import com.melrebex.broker.service.net.core.IoConnectorConfig;

public interface NonBlockedIoConnectorConfig extends NonBlockedIoServiceConfig, IoConnectorConfig
{
}
