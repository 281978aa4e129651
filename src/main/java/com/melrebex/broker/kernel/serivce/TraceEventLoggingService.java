/*
 * Singleton service that, once started, registers a TraceEventLoggingListener with the broadcast
 * broker and removes it again on stop. Its auto-start flag (default "false") and caller name
 * (default "trace") come from configuration keys registered in the static block. That block
 * precedes the singleton field so the keys exist when the constructor reads them.
 */
package com.melrebex.broker.kernel.serivce;

import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.CommonConfigure;

public final class TraceEventLoggingService extends AbstractEventListenService {
	public static final String SERVICE_NAME = "trace-logging";
	
	static {
		CommonConfigure.regist("trace.logging.service.auto.start", "false", "env.trace.logging.service.auto.start.desc");
		CommonConfigure.regist("trace.logging.service.caller.name", "trace", "env.trace.logging.service.caller.name.desc");
	}
	
	private static final TraceEventLoggingService service = new TraceEventLoggingService();
	
	/**
	 * 해당 객체의 instance를 반환한다.
	 * 해당 method를 통해 생성된 instance는 단일체임을 보장한다.
	 * @return	service
	 */
	public static TraceEventLoggingService getService(){
		return service;
	}	
	
	private TraceEventLoggingService() {
		super(SERVICE_NAME, 
				ResourceContext.getBundledMessage("trace.logging.service.desc"), 
				CommonConfigure.getBoolean("trace.logging.service.auto.start"), 
				new TraceEventLoggingListener(CommonConfigure.getProperty("trace.logging.service.caller.name")), 
				"trace-logging",
				ResourceContext.getBundledMessage("trace.logging.service.note"));
	}
}
