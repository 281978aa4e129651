/*
 * Singleton service whose listener pairs abnormal-close events by INSTANCE_ID. Type 1 records a
 * "create" debug stack for the id, and type 2 discards it. Type 4 removes the stack and logs it at
 * warn level as an unclosed instance, and every other type removes it and logs it at debug level
 * with the event name. Auto-start and caller name come from configuration keys registered in the
 * static block.
 */
package com.melrebex.broker.kernel.serivce;

import com.melrebex.broker.lang.AbnormalCloseEvent;
import com.melrebex.broker.lang.DebugStack;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.CommonConfigure;

public final class ClosableTraceService extends AbstractEventListenService {
	public static final String SERVICE_NAME = "closable-event-trace";
	
	static {
		CommonConfigure.regist("closable.trace.service.auto.start", "false", "env.closable.trace.service.auto.start.desc");
		CommonConfigure.regist("closable.trace.service.caller.name", "closable", "env.closable.trace.service.caller.name.desc");
	}
	
	private static final ClosableTraceService service = new ClosableTraceService();
	
	/**
	 * 해당 객체의 instance를 반환한다.
	 * 해당 method를 통해 생성된 instance는 단일체임을 보장한다.
	 * @return	service
	 */
	public static ClosableTraceService getService(){
		return service;
	}
	
	private ClosableTraceService() {
		super(SERVICE_NAME, 
				ResourceContext.getBundledMessage("closable.trace.service.desc"), 
				CommonConfigure.getBoolean("closable.trace.service.auto.start"),
				new AbnormalCloseEvent.Listener(false) {
			// Maps instance id to the stack captured at creation. Only type 1 adds entries; every
			// other event removes the id's entry, so an id that never gets a later event stays in
			// the map.
			final ArrayMap<String, String> map = new ArrayMap<>();
			protected final void fire(AbnormalCloseEvent event) {
				// Read on every event, so a changed caller name takes effect at once; "trace" is
				// used when the lookup gives no value.
				final String caller = CommonConfigure.getProperty("closable.trace.service.caller.name", "trace");
				switch (event.getType()) {
				case 1:
					map.put(event.getStringAttribute("INSTANCE_ID"), DebugStack.make("create"));
					break;
				case 2:
					map.remove(event.getStringAttribute("INSTANCE_ID"));
					break;
				case 4:
					// If no create stack was recorded for the id, remove returns null and the
					// message is built with that null.
					CommonLogGW.warn(caller, ResourceContext.getBundledMessage("unclose.instance.found", 
							map.remove(event.getStringAttribute("INSTANCE_ID"))), null);
					break;
				default:
					CommonLogGW.debug(caller, ResourceContext.getBundledMessage("debug", event.getEventName(), map.remove(event.getStringAttribute("INSTANCE_ID"))), null);
					break;
				}
			}
		},
		"debug-logging",
		ResourceContext.getBundledMessage("closable.trace.service.note"));
	}
}
