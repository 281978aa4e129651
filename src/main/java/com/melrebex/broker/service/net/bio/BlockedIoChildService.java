/*
 * Marker for the child type that BlockedIoService declares.
 */
package com.melrebex.broker.service.net.bio;

import com.melrebex.broker.kernel.KernelService;

public interface BlockedIoChildService extends KernelService {

}
