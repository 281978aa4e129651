package com.melrebex.broker.service.net.nio;

import com.melrebex.broker.kernel.KernelService;

/**
 * Non-Blocked I/O 처리를 master로 하는 ChildService  definition
 *
 */
public interface NoneBlockedIoChildService extends KernelService
{

}
