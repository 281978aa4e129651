/*
 * Accepts blocking TCP connections for each bound service address. Binding creates an Acceptor
 * thread, records it under its service info and starts it on the async service; the thread keeps
 * retrying until its ServerSocket opens, then each execute call accepts one socket, wraps it in a
 * SocketIoSession and hands it to the container. Unbinding looks the Acceptor up by the same info,
 * removes it and stops it, which closes its socket. Once close has run, bind and unbind calls
 * throw.
 */
package com.melrebex.broker.service.net.bio.transport.socket;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ParentAssign;
import com.melrebex.broker.kernel.serivce.AsyncExecService;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.Reflector;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.net.bio.BlockedIoAcceptor;
import com.melrebex.broker.service.net.core.IoAcceptorConfig;
import com.melrebex.broker.service.net.transport.socket.SocketIoAcceptorAdapter;
import com.melrebex.broker.service.net.transport.socket.SocketServiceInfo;
import com.melrebex.broker.util.ControledThread;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

public final class ServerSocketIoAcceptor extends SocketIoAcceptorAdapter implements BlockedIoAcceptor
{
	/**
	 * Set by close; bindServerSocket and unbindServerSocket check it and refuse to work once it is
	 * true.
	 */
	private boolean close = false;

	public void startAccept() {};
	public void stopAccept() {};

	protected final void bindServerSocket(IoAcceptorConfig cfg, SocketServiceInfo info) throws Throwable
	{
		if(close)
		{
			throw(new RuntimeException(ResourceContext.getBundledMessage("acceptor.closing.state")));
		}

		info.setService(this);
		final Acceptor acceptor = new Acceptor(cfg, info);
		// Registered before the thread starts, so unbindServerSocket can find this acceptor by the
		// same info key.
		acceptors.put(info, acceptor);

		Runnable asyncRunnable = new Runnable()
		{
			public void run() {
				acceptor.start();
			}
		};

		// The start runs on the async service, so bindServerSocket returns without waiting for the
		// bind loop in doStart.
		AsyncExecService.getService().execAsync(asyncRunnable);
	}

	protected final void unbindServerSocket(IoAcceptorConfig cfg, SocketServiceInfo info) throws Throwable
	{
		if(close)
		{
			throw(new RuntimeException(ResourceContext.getBundledMessage("acceptor.closing.state")));
		}

		// Removing the entry means a second unbind of the same info finds null and throws below.
		Acceptor acceptor = acceptors.remove(info);

		if(acceptor == null)
		{
			throw(
				new RuntimeException(
					ResourceContext.getBundledMessage("unbinded.address.can.not.stop", info.toString())
				)
			);
		}

		acceptor.stop();
	}

	public void close() throws IOException
	{
		synchronized(this)
		{
			// A repeated close returns here without unbinding again.
			if(close) {
				return;
			}
		}

		unbindAll();
		close = true;
		acceptors.clear();
	}

	/**
	 * Keyed by SocketServiceInfo, so its equals and hashCode decide which binding an unbind
	 * matches.
	 */
	final HashMap<SocketServiceInfo, Acceptor> acceptors = new HashMap<SocketServiceInfo, Acceptor>();

	// Thread that binds one service address and accepts its connections.
	class Acceptor extends ControledThread
	{
		final IoAcceptorConfig config;
		final SocketServiceInfo info;
		ServerSocket serverSocket = null;

		Acceptor(IoAcceptorConfig cfg, SocketServiceInfo info)
		{
			super(null, false, false, true);

			this.info = info;
			config = cfg;
			// The thread name is the owner's name, a dash, then info.toString().
			setName(new StringBuilder(String.valueOf(ServerSocketIoAcceptor.this.getName())).append("-").append(info.toString()).toString());
		}

		protected void doStart()
		{
			// An acceptor that already holds a socket does not open a second one on a repeat
			// start.
			if(serverSocket != null) {
				return;
			}

			while(true)
			{
				try
				{
					// A backlog of 0 makes ServerSocket use its default queue length.
					serverSocket = new ServerSocket(info.getServicePort(), 0, info.getServiceAddress());

					info.setServerSocket(serverSocket);
				}
				catch(Throwable be)
				{
					CommonLogGW.error(ResourceContext.getBundledMessage("bind.error", info.toString()), be);
					// Waits getBindFailWaitTime before the next try; the loop has no attempt
					// limit, so it runs until a bind succeeds.
					Reflector.delay(null, ServerSocketIoAcceptor.this.getBindFailWaitTime());

					continue;
				}

				CommonLogGW.info(ResourceContext.getBundledMessage("bind.success", info.toString()));
				break;
			}
		}

		protected void doStop()
		{
			if(serverSocket != null)
			{
				try
				{
					serverSocket.close();
				}
				catch(Throwable e)
				{
					CommonLogGW.debug("server.socket.close.error", e);
				}
			}

			// Cleared even if close threw, so a later doStart binds afresh.
			serverSocket = null;
		}

		// accept루틴
		protected void execute() throws Throwable
		{
			Socket soc = null;
			SocketIoSession session = null;

			try
			{
				// Blocks until a client connects; closing the socket in doStop makes this call
				// throw.
				soc = serverSocket.accept();
				session = new SocketIoSession(ServerSocketIoAcceptor.this, config, soc);

				container.dispatchIoSession(session);
			}
			catch(Throwable thw)
			{
				// If accept itself failed, no session exists yet, so the filter chain is not told.
				if(session != null) {
					config.getIoFilterChain().exceptionCaught(session, thw);
				}

				ObjectFinalizer.close(session);
			}
		}
	}

	/**
	 * Receives each session accepted in execute.
	 */
	@ParentAssign
	NetBioServerSocketContainer container = null;
	public final NetBioServerSocketContainer getContainer() {
		return(container);
	}

	public final void setContainer(NetBioServerSocketContainer container) {
		this.container = container;
	}

	@MemberField(elementName="pool-empty-wait-time")
	long poolEmptyWaitTime = 1000;
}
