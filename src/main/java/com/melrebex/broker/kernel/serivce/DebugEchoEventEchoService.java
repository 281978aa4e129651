/*
 * Singleton service that, when started, attaches a DebugEchoEventEchoListener to the broadcast
 * broker so each debug echo event is logged. The static block registers the auto-start key
 * (default "false") and the caller-name key (default "echo") before the singleton is built. That
 * order matters because static initializers run in sequence and the constructor reads both keys.
 */
package com.melrebex.broker.kernel.serivce;

import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.CommonConfigure;

public final class DebugEchoEventEchoService extends AbstractEventListenService {
	public static final String SERVICE_NAME = "debug-echo-event-trace";
	
	static {
		CommonConfigure.regist("debug.echo.service.auto.start", "false", "env.debug.echo.service.auto.start.desc");
		CommonConfigure.regist("debug.echo.service.caller.name", "echo", "env.debug.echo.service.caller.name.desc");
	}
	
	private static final DebugEchoEventEchoService service = new DebugEchoEventEchoService();
	
	/**
	 * 해당 객체의 instance를 반환한다.
	 * 해당 method를 통해 생성된 instance는 단일체임을 보장한다.
	 * @return	service
	 */
	public static DebugEchoEventEchoService getService(){
		return service;
	}
	
	private DebugEchoEventEchoService() {
		super(SERVICE_NAME, 
				ResourceContext.getBundledMessage("debug.echo.event.trace.service.desc"), 
				CommonConfigure.getBoolean("debug.echo.service.auto.start"), 
				new DebugEchoEventEchoListener(CommonConfigure.getProperty("debug.echo.service.caller.name")), 
				"debug-logging",
				ResourceContext.getBundledMessage("debug.echo.event.trace.service.note"));
	}
}
