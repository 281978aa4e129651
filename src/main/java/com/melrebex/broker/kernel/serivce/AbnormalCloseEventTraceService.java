/*
 * Singleton service that, once started, registers an AbnormalCloseEventTraceListener with the
 * broadcast broker so abnormal-close events are logged. On stop the listener is removed again. Its
 * auto-start flag and the listener's caller name come from configuration keys that the static
 * block registers with defaults "false" and "closable".
 */
package com.melrebex.broker.kernel.serivce;

import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.CommonConfigure;

public final class AbnormalCloseEventTraceService extends AbstractEventListenService {
	public static final String SERVICE_NAME = "closable-logging-service";
	
	static {
		CommonConfigure.regist("abnormal.close.event.trace.service.auto.start", "false", "env.abnormal.close.event.trace.service.auto.start.desc");
		CommonConfigure.regist("abnormal.close.event.trace.service.caller.name", "closable", "env.abnormal.close.event.trace.service.caller.name.desc");
	}
	
	private static final AbnormalCloseEventTraceService service = new AbnormalCloseEventTraceService();
	
	/**
	 * 해당 객체의 instance를 반환한다.
	 * 해당 method를 통해 생성된 instance는 단일체임을 보장한다.
	 * @return	service
	 */
	public static AbnormalCloseEventTraceService getService(){
		return service;
	}
	
	private AbnormalCloseEventTraceService() {
		// The caller name is read once here and kept by the listener, so later configuration
		// changes do not reach it.
		super(SERVICE_NAME, 
				ResourceContext.getBundledMessage("abnormal.close.event.trace.service.desc"), 
				CommonConfigure.getBoolean("abnormal.close.event.trace.service.auto.start"), 
				new AbnormalCloseEventTraceListener(CommonConfigure.getProperty("abnormal.close.event.trace.service.caller.name")), 
				"closable-logging",
				ResourceContext.getBundledMessage("abnormal.close.event.trace.service.note"));
	}
}
