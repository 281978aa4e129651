/*
 * Marks service settings as non-blocking without adding any members to IoServiceConfig.
 */
package com.melrebex.broker.service.net.nio;

import com.melrebex.broker.service.net.core.IoServiceConfig;

public interface NonBlockedIoServiceConfig extends IoServiceConfig
{
}
