/*
 * Marker type, with no members of its own, that the utility master service lists as its child
 * type.
 */
package com.melrebex.broker.kernel.serivce;

import com.melrebex.broker.kernel.KernelService;

public interface UtilityService extends KernelService{}
