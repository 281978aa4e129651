/*
 * Base for services whose only job is to attach one broadcast listener. Starting registers the
 * listener with the shared BroadcastEventBroker, and stopping removes it. In both cases this
 * happens before the parent's own start or stop logic runs.
 */
package com.melrebex.broker.kernel.serivce;

import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListener;
import com.melrebex.broker.kernel.KernelServiceImpl;

abstract class AbstractEventListenService extends KernelServiceImpl implements UtilityService{
	private final BroadcastEventListener listener;
	protected AbstractEventListenService(String name, String desc, boolean start, BroadcastEventListener listener, String keyword, String note) {
		super(false, name, desc, keyword, note);
		// Whether the service starts as soon as it is registered comes from the subclass, usually
		// from a configuration flag.
		this.setStartOnRegist(start);
		this.listener = listener;
	}
	@Override
	protected void doStart() throws Throwable {
		BroadcastEventBroker.getInstance().registMessageListener(listener);
		super.doStart();
	}
	@Override
	protected void doStop() throws Throwable {
		BroadcastEventBroker.getInstance().removeMessageListener(listener);
		super.doStop();
	}
}
