package com.melrebex.broker.service.net.nio;

import com.melrebex.broker.service.net.core.IoAcceptor;

/**
 * None Blocking I/O Connection 처리를 담당하는 Acceptor
 */
public interface NonBlockedIoAcceptor<T extends NonBlockedIoSession, CONFIG extends NonBlockedIoAcceptorConfig>
extends IoAcceptor<CONFIG>
{
}
