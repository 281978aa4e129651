/*
 * Marker for acceptors in the blocking I/O family.
 */
package com.melrebex.broker.service.net.bio;

import com.melrebex.broker.service.net.core.IoAcceptor;

public interface BlockedIoAcceptor extends IoAcceptor {
	
}
