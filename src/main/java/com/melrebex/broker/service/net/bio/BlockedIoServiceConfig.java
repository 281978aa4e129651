/*
 * Marker configuration type for blocking I/O services.
 */
package com.melrebex.broker.service.net.bio;

import com.melrebex.broker.service.net.core.IoServiceConfig;

public interface BlockedIoServiceConfig extends IoServiceConfig {
	
}
