package com.melrebex.broker.service.net.nio;

import com.melrebex.broker.service.net.core.IoFeature;

/**
 * NonBlocked I/O 통신 Interface
 *
 */
public interface NonBlockedIoFeature extends IoFeature
{
	/**
	 * 아직 write되지 않은 데이터가 남아있는지 여부
	 * @return 남은 데이터가 있으면 true
	 */
	public boolean hasRemaining();
}
