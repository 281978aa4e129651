/*
 * Marker for the child type that the net master service declares.
 */
package com.melrebex.broker.service.net;

import com.melrebex.broker.kernel.KernelService;

public interface NetChildService extends KernelService {

}
