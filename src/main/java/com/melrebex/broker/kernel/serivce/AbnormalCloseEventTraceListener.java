/*
 * Logs abnormal-close events under the caller name given at construction. Event types 0 to 3 are
 * logged at info level with a "trace" debug stack, and types 4 to 7 at warn level with an
 * "abnormal" stack. Any other type is dropped without output. Both levels use the same bundled
 * message, built from the event's INSTANCE_ID attribute, its event name and the stack.
 */
package com.melrebex.broker.kernel.serivce;

import com.melrebex.broker.lang.AbnormalCloseEvent;
import com.melrebex.broker.lang.DebugStack;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

public final class AbnormalCloseEventTraceListener extends AbnormalCloseEvent.Listener {
	/**
	 * Class name passed to DebugStack.make together with the label for each logged event.
	 */
	private static final String INDEX = AbnormalCloseEvent.class.getName();
	final String caller;
	public AbnormalCloseEventTraceListener(String caller) {
		super(false);
		this.caller = caller;
	}
	protected final void fire(AbnormalCloseEvent event) {
		switch (event.getType()) {
		case 0:
		case 1:
		case 2:
		case 3:
			CommonLogGW.info(caller, ResourceContext.getBundledMessage("close.instance.trace", 
					event.getStringAttribute("INSTANCE_ID"), event.getEventName(),
					DebugStack.make("trace", INDEX)), null);
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			CommonLogGW.warn(caller, ResourceContext.getBundledMessage("close.instance.trace", 
					event.getStringAttribute("INSTANCE_ID"), event.getEventName(),
					DebugStack.make("abnormal", INDEX)), null);
			break;
		}
	}
}
