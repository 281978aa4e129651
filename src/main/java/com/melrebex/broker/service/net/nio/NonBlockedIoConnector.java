package com.melrebex.broker.service.net.nio;

import com.melrebex.broker.service.net.core.IoConnector;

/**
 * None Blocking I/O Connection 처리를 담당하는 Connector
 */
public interface NonBlockedIoConnector<T extends NonBlockedIoSession>
extends IoConnector
{
}
