/*
 * Container service owning one ServerSocketIoAcceptor and the thread pool that runs accepted
 * sessions. Validation resolves the pool by id and registers the container under the server socket
 * master service. Each acceptor config then becomes a child whose start and stop bind and unbind
 * its address on the shared acceptor. Accepted sessions come back through dispatchIoSession and
 * are handed to the pool.
 */
package com.melrebex.broker.service.net.bio.transport.socket;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.net.transport.socket.SocketIoContainer;
import com.melrebex.broker.service.pool.thread.ThreadPoolContextService;
import com.melrebex.broker.service.pool.thread.ThreadPoolServiceInf;

import java.io.IOException;

public final class NetBioServerSocketContainer extends SocketIoContainer
{
	/**
	 * Set only by validation, and it stays null if the pool id cannot be resolved.
	 */
	ThreadPoolServiceInf service = null;
	private static final Class<? extends KernelService>[] SERVICE_CHILD_TYPES = new Class[]{
		NetBioServerSocketConfig.class
	};

	public NetBioServerSocketContainer() {
		setChildTypes(SERVICE_CHILD_TYPES);
	}

	public final void dispatchIoSession(SocketIoSession session)
	{
		// Sessions that arrive while the status is anything other than 20 are refused through
		// ExceptionGW and are not dispatched.
		if(getStatus() != 20)
		{
			ExceptionGW.filterMessage(-1, "invalid.state");
			return;
		}

		service.dispatch(session);
	}

	/**
	 * Synchronized together with stopService and registAcceptorConfig, so binding and unbinding on
	 * the shared acceptor never overlap.
	 */
	public final synchronized void startService(NetBioServerSocketConfig cfg) throws IOException {
		acceptor.bind(cfg.config);
	}

	public final synchronized void stopService(NetBioServerSocketConfig cfg) throws IOException {
		acceptor.unbind(cfg.config);
	}

	public final synchronized void registAcceptorConfig(SocketIoAcceptorConfig cfg)
	{
		NetBioServerSocketConfig chld = new NetBioServerSocketConfig(this, cfg);
		registChildService(chld);
	}

	protected void doStop() throws Throwable
	{
		acceptor.unbindAll();
		super.doStop();
	}

	protected void doDestroy()
	{
		ObjectFinalizer.close(acceptor);
		super.doDestroy();
	}

	@ValidationMethod
	public final void validateNetBioServerSocketContainer()
	{
		if(threadPoolId == null) {
			throw(new RuntimeException("pool and work item both is null"));
		}

		service = ThreadPoolContextService.getService().getChildService(threadPoolId, ThreadPoolServiceInf.class);

		if(service == null)
		{
			ExceptionGW.filterMessage(327679, ResourceContext.getBundledMessage("cannot.find.thread.pool.service", threadPoolId));
			return;
		}

		NetBioServerSocketService.getService().registChildService(this);
	}

	@MemberField(nullable=false, elementName="acceptor")
	ServerSocketIoAcceptor acceptor = null;
}
