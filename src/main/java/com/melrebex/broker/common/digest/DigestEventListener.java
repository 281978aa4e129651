/*
 * Callback that DigestEventBroker.eventCreate calls once for each registered listener.
 */
package com.melrebex.broker.common.digest;

@Deprecated
public interface DigestEventListener {
	
	public void eventCreate(Object obj);
}
