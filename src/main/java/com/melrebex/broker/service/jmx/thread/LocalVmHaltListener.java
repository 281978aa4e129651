/*
 * Reacts to deadlock events by stopping the kernel. The single instance registers itself with the
 * broker as it is constructed during class initialization. It reports Integer.MAX_VALUE as its
 * priority and ignores every event except a TYPE_FOUND_DEADLOCK event whose source is "local-vm".
 */
package com.melrebex.broker.service.jmx.thread;

import com.melrebex.broker.annotation.StaticInstanciateMethod;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.kernel.KernelServiceContext;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

/**
 * Local VM Halt 처리
 * 
 * #################################################
 * <logger-listener-list>
 *  <!-- ############## JMX thread event -->
 *  <logger-listener name="jmx-thread-listener" 
 *     class="com.melrebex.broker.service.jmx.thread.LocalVmHaltListener" auto="true"
 *  /> 
 * </logger-listener-list>
 * #################################################
 * @see JMXThreadEvent
 */
public final class LocalVmHaltListener extends JMXThreadEvent.Listener {

	/**
	 * instance
	 */
	private static final LocalVmHaltListener instance = new LocalVmHaltListener();

	/**
	 * 00.
	 */
	@StaticInstanciateMethod
	public static final LocalVmHaltListener getInstance() {
		return instance;
	}

	private LocalVmHaltListener() {
		BroadcastEventBroker.getInstance().registMessageListener(this);
	}

	/**
	 * 00. fire.
	 */
	@Override
	protected final void fire(JMXThreadEvent event) {

		// Search events and error events leave the VM running.
		if (event.getType() != JMXThreadEvent.TYPE_FOUND_DEADLOCK) {
			return;
		}

		// Only the local VM is halted, and the name is compared ignoring case. Deadlocks reported
		// for other VM sources fall through without action.
		if (event.getSource().equalsIgnoreCase("local-vm")) {
			// The fatal log, which includes the event text, is written before halt so the deadlock
			// details are recorded.
			CommonLogGW.fatal(ResourceContext.getBundledMessage(
					"system.halt.because.deadlock.found", event.toString()));
			KernelServiceContext.getServiceContext().halt();
		}
	}

	/**
	 * 01.priority
	 */
	public int priority() {
		return Integer.MAX_VALUE;
	}

}
