package com.melrebex.broker.service.net.transport.socket;

import com.melrebex.broker.service.net.core.IoServiceConfigService;

/**
 * kernel service holding a client socket config
 */
public interface SocketIoConnectorService extends IoServiceConfigService {

}
