/*
 * Container for client socket services that owns a session processor. It starts the processor on
 * an async thread before the base start, and stops it synchronously before the base stop. Its only
 * child type is the client socket service, and validation registers it with the client root
 * service.
 */
package com.melrebex.broker.service.net.nio.transport.socket;

import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.kernel.serivce.AsyncExecService;
import com.melrebex.broker.service.net.nio.NonBlockedSessionProcessor;

public final class NonBlockedClientSocketContainer extends  NonBlockedSocketContainer {
	// 자식 서비스 타입
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static final Class<? extends KernelService>[] SERVICE_CHILD_TYPES = (Class<? extends KernelService>[]) new Class[] {
		NonBlockedClientSocketService.class
	};

	public NonBlockedClientSocketContainer() {
		// 고정된 서비스 타입 셋팅하기
		setChildTypes(SERVICE_CHILD_TYPES);
	}

	@Override
	protected void doStart() throws Throwable {
		final NonBlockedSessionProcessor processor = sessionProcessor;
		Runnable asyncRunnable = new Runnable() {
			public void run() {
				processor.start();
			}
		};

		// processor.start runs through AsyncExecService so doStart does not block on it, which
		// means super.doStart may run before the processor is up.
		AsyncExecService.getService().execAsync(asyncRunnable);

		super.doStart();
	}

	@Override
	protected void doStop() throws Throwable {
		sessionProcessor.stop();
		super.doStop();
	}

	public final NonBlockedClientSocketService lookup(String serviceName) {
		return (NonBlockedClientSocketService)getChildService(serviceName);
	}

	@ValidationMethod
	public final void validateNonBlockedClientSocketContainer() {
		NonBlockedClientSocketRootService.getService().registChildService(this);
	}
}
