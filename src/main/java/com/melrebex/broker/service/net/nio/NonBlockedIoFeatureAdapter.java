/*
 * Base for non-blocking I/O features. It only passes the session to the parent constructor and
 * leaves hasRemaining to subclasses.
 */
package com.melrebex.broker.service.net.nio;

import com.melrebex.broker.service.net.core.IoFeatureAdapter;

public abstract class NonBlockedIoFeatureAdapter extends IoFeatureAdapter
												 implements NonBlockedIoFeature
{
	/**
	 * 생성자
	 * @param session 대상 session
	 */
	protected NonBlockedIoFeatureAdapter(final NonBlockedIoSession session)
	{
		super(session);
	}
}
