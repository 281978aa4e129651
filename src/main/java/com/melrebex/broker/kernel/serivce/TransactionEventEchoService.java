/*
 * Singleton service that, once started, registers a TransactionEventEchoListener with the
 * broadcast broker and removes it on stop. The static block registers the auto-start key (default
 * "false") and caller-name key (default "echo"). It must precede the singleton field because the
 * constructor reads both keys.
 */
package com.melrebex.broker.kernel.serivce;

import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.CommonConfigure;

public final class TransactionEventEchoService extends AbstractEventListenService {
	public static final String SERVICE_NAME = "transaction-echo-event-trace";
	
	static {
		CommonConfigure.regist("transaction.echo.service.auto.start", "false", "env.transaction.echo.service.auto.start.desc");
		CommonConfigure.regist("transaction.echo.service.caller.name", "echo", "env.transaction.echo.service.caller.name.desc");
	}
	
	private static final TransactionEventEchoService service = new TransactionEventEchoService();
	
	/**
	 * 해당 객체의 instance를 반환한다.
	 * 해당 method를 통해 생성된 instance는 단일체임을 보장한다.
	 * @return	service
	 */
	public static TransactionEventEchoService getService(){
		return service;
	}
	
	private TransactionEventEchoService() {
		// The listener keeps the caller name read here, so later configuration changes do not
		// reach it.
		super(SERVICE_NAME, 
				ResourceContext.getBundledMessage("transaction.echo.event.trace.service.desc"), 
				CommonConfigure.getBoolean("transaction.echo.service.auto.start"), 
				new TransactionEventEchoListener(CommonConfigure.getProperty("transaction.echo.service.caller.name")), 
				"transaction-logging",
				ResourceContext.getBundledMessage("transaction.echo.event.trace.service.note"));
	}

}
