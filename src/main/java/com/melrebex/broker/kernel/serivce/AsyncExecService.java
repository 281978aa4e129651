/*
 * Singleton service that runs Runnables on one worker thread. Callers push jobs into a queue with
 * execAsync. The worker's execute loop calls service, which first drains the queue; while the
 * status is 20 it then waits up to 60 seconds for a push before draining again. Stopping the
 * worker wakes threads blocked on the queue or on the service's monitor. The constructor registers
 * the instance as a child of the system utility service.
 */
package com.melrebex.broker.kernel.serivce;

import com.melrebex.broker.kernel.KernelServiceContext;
import com.melrebex.broker.kernel.KernelServiceImpl;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.Reflector;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ControledThread;
import com.melrebex.broker.util.buffer.BufferFactory;
import com.melrebex.broker.util.buffer.IBuffer;

public final class AsyncExecService extends KernelServiceImpl implements UtilityService {
	public static final String SERVICE_NAME = "async-execute";
	private static final AsyncExecService instance = new AsyncExecService();
	
	public static final AsyncExecService getService() {
		return instance;
	}
	
	final IBuffer<Runnable> jobs;
	final ControledThread deamon;
	
	private AsyncExecService() {
		super(true, SERVICE_NAME, ResourceContext.getBundledMessage("asynchronized.runnable.execute.service.desc"));
		setStartOnRegist(false);
		jobs = BufferFactory.getQueue(-1);
		deamon = new ControledThread(SERVICE_NAME.concat("-worker"), true, true, false) {

			@Override
			protected void doStart() {}

			@Override
			protected void doStop() {
				//큐와 서비스에서 대기 중인 스레드를 깨운다.
				jobs.notifyPop();
				jobs.notifyPush();
				synchronized (AsyncExecService.this) {
					AsyncExecService.this.notifyAll();
				}
			}

			protected void execute() throws Throwable {
				// Skips the cycle once the thread is closing, so a stop request is not held up by
				// another drain.
				if(this.isClosing()) {
					return;
				}
				AsyncExecService.this.service();
			}
		};
		KernelServiceContext.getServiceContext().getSystemUtilityService().registChildService(this);
	}
	@Override
	protected void doStart() throws Throwable {
		super.doStart();
		deamon.start();
	}
	@Override
	protected void doStop() throws Throwable {
		super.doStop();
		deamon.stop();
	}
	public final void execAsync(Runnable runnable) {
		jobs.push(runnable);
	}
	/**
	 * 대상작업의 반환을 기다린다.
	 * 작업의 종료를 보장하지 않는다.
	 */
	public final void waitForEmpty() {
		// Waits in one-second steps so the size is rechecked even if a pop notification is missed.
		// It can return while the last popped job is still running, because pop removes the job
		// before it runs.
		while(jobs.size() > 0) {
			jobs.waitOnPop(1000L);
		}
	}
	/**
	 * 큐의 작업을 실행한다. 해당 method는 synchronized 동작을 보장하지 않으므로 외부 사용자가 장기간 호출하게 될 경우 service 내 method 동작과의 경합을 알아서 control 해야 한다.
	 */
	public final void executeJobs() {
		Runnable runnable = null;
		// A null pop ends the drain. A job that throws is logged and the loop moves on, and each
		// job, failed or not, is passed to ObjectFinalizer afterwards.
		while((runnable = jobs.pop()) !=  null) {
			try {
				runnable.run();
			} catch (Throwable thw) {
				CommonLogGW.error(ResourceContext.getBundledMessage("runnable.execute.error", runnable.toString()), thw);
			}
			ObjectFinalizer._finalize(runnable);
		}
	}
	private final void service() {
		executeJobs();
		// Status 20 runs one wait-and-drain cycle, and a failure there is logged and followed by a
		// five-second delay so a repeating error does not spin. Status 40 and any other value
		// return right after the drain.
		switch (super.getStatus()) {
		case 20 :
			try {
				execute();
			} catch (Throwable thw) {
				CommonLogGW.error("service.invoke.error", thw);
				Reflector.delay(null, 5000L);	
			} 
			break;
		case 40 : 
			return;
		default :
			break;
		}
	}
	private void execute() throws Throwable {
		final IBuffer<Runnable> jobs = this.jobs;
		// With an empty queue it waits up to 60 seconds for a push and returns, leaving the drain
		// to the next service call.
		if(jobs.size() == 0) {
			jobs.waitOnPush(60000L);
			return;
		}
		executeJobs();
	}
}
