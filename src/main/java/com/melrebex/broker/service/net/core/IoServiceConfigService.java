/*
 * Kernel service that exposes one service configuration to other components.
 */
package com.melrebex.broker.service.net.core;

import com.melrebex.broker.kernel.KernelService;

/**
 * Io Config Service <br>
 * 
 */
public interface IoServiceConfigService extends KernelService {

	IoServiceConfig getServiceConfig();

}
