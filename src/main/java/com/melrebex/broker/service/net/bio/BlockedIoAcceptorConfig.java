/*
 * Acceptor configuration that combines blocking service settings with IoAcceptorConfig.
 */
package com.melrebex.broker.service.net.bio;

import com.melrebex.broker.service.net.core.IoAcceptorConfig;

public interface BlockedIoAcceptorConfig extends BlockedIoServiceConfig, IoAcceptorConfig {
	
}
