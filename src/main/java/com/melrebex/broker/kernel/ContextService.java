/*
 * Singleton service context created when the class initializes. Construction installs a JVM
 * shutdown hook that runs this object's run method, subscribes it to the broadcast event broker,
 * and registers the utility master service under the root with five utility services beneath it.
 * shutdown and halt both remove the hook before exiting; shutdown first queues run on the async
 * executor, while halt skips it.
 */
package com.melrebex.broker.kernel;

import com.melrebex.broker.annotation.StaticInstanciateMethod;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.kernel.serivce.AbnormalCloseEventTraceService;
import com.melrebex.broker.kernel.serivce.AsyncExecService;
import com.melrebex.broker.kernel.serivce.ClosableTraceService;
import com.melrebex.broker.kernel.serivce.DebugEchoEventEchoService;
import com.melrebex.broker.kernel.serivce.TraceEventLoggingService;
import com.melrebex.broker.kernel.serivce.TransactionEventEchoService;
import com.melrebex.broker.kernel.serivce.UtilityMasterService;
import com.melrebex.broker.lang.ThreadFactory;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.CommonConfigure;

public final class ContextService extends KernelServiceContext implements Runnable {

	private final static int HALT_EXIT_CODE;
	private final static int SHUTDOWN_EXIT_CODE;

	static {
		// Defaults are registered before getInteger reads them; both codes default to 137 unless
		// configured otherwise.
		CommonConfigure.regist("system.halt.exit.code", "137", "system.halt.exit.code.desc");
		CommonConfigure.regist("system.shutdown.exit.code", "137", "system.shutdown.exit.code.desc");
		HALT_EXIT_CODE = CommonConfigure.getInteger("system.halt.exit.code");
		SHUTDOWN_EXIT_CODE = CommonConfigure.getInteger("system.shutdown.exit.code");
	}

	/**
	 * Static initializers run in textual order, so the exit codes above are set before this
	 * instance is built.
	 */
	final static ContextService instance = new ContextService();

	@StaticInstanciateMethod
	public final static ContextService getInstance() {
		return instance;
	}

	private final Thread hookThread;

	@Override
	public final void shutdown() {
		// Removing the hook first keeps System.exit from running run again through the hook
		// thread; removeShutdownHook throws IllegalStateException if the JVM is already shutting
		// down.
		Runtime.getRuntime().removeShutdownHook(this.hookThread);
		final AsyncExecService asyncExecService = AsyncExecService.getService();
		// run is handed to the async executor, and System.exit is called right after without
		// waiting for it.
		asyncExecService.execAsync(this);
		System.exit(SHUTDOWN_EXIT_CODE);
	}

	@Override
	public void halt() {
		Runtime.getRuntime().removeShutdownHook(this.hookThread);
		System.exit(HALT_EXIT_CODE);
	}

	private ContextService() {
		this.hookThread = ThreadFactory.getThread(false, this, "SHUTDOWN-HOOK-THREAD");
		Runtime.getRuntime().addShutdownHook(this.hookThread);

		KernelService service = null;
		final BroadcastEventBroker broadcastEventBroker = BroadcastEventBroker.getInstance();
		broadcastEventBroker.registMessageListener(this);

		final UtilityMasterService utilService = UtilityMasterService.getService();
		// Order builds the tree: UtilityMasterService sits directly under the root, with the five
		// services below it.
		this.getRootService().registChildService(utilService);
		service = AbnormalCloseEventTraceService.getService();
		utilService.registChildService(service);
		service = DebugEchoEventEchoService.getService();
		utilService.registChildService(service);
		service = TraceEventLoggingService.getService();
		utilService.registChildService(service);
		service = ClosableTraceService.getService();
		utilService.registChildService(service);
		service = TransactionEventEchoService.getService();
		utilService.registChildService(service);

	}

	public String getName() {
		return "SHUTDOWN-HOOK-INSTANCE-MANAGER";
	}

	boolean shutdownRegist = false;

	@Override
	public void run() {
		CommonLogGW.info("shutdown.start");
		CommonLogGW.info("shutdown.end");
	}

}
