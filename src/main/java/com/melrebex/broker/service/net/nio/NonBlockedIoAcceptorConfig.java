/*
 * Joins the non-blocking service settings with the acceptor settings and declares nothing of its
 * own.
 */
package com.melrebex.broker.service.net.nio;

import com.melrebex.broker.service.net.core.IoAcceptorConfig;

public interface NonBlockedIoAcceptorConfig extends NonBlockedIoServiceConfig, IoAcceptorConfig
{
}
