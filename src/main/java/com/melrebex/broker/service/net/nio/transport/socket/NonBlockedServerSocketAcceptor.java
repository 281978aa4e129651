/*
 * Binds non-blocking server sockets for a container and controls the container's session
 * processor. Binding opens a channel, doubles its receive buffer and records this acceptor and the
 * socket in the service info. It then registers accept interest, so the invoker's accept handling
 * receives the connections. Validation starts the processor asynchronously, and close unbinds
 * everything and stops the processor synchronously, once.
 */
package com.melrebex.broker.service.net.nio.transport.socket;

import com.melrebex.broker.annotation.ParentAssign;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.kernel.serivce.AsyncExecService;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.net.nio.NonBlockedIoAcceptor;
import com.melrebex.broker.service.net.nio.NonBlockedSessionProcessor;
import com.melrebex.broker.service.net.transport.socket.SocketIoAcceptorAdapter;
import com.melrebex.broker.service.net.transport.socket.SocketServiceInfo;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;

public final class NonBlockedServerSocketAcceptor extends SocketIoAcceptorAdapter<NonBlockedServerSocketConfig> implements NonBlockedIoAcceptor<NonBlockedSocketSession, NonBlockedServerSocketConfig> {
	public NonBlockedServerSocketAcceptor() throws Exception {
	}

	@Override
	protected final void bindServerSocket(NonBlockedServerSocketConfig config, SocketServiceInfo info) throws Throwable {
		// TCP/IP에 socket을 바인드
		ServerSocketChannel channel = ServerSocketChannel.open();

		// The channel must be non-blocking before selector registration, and the invoker's accept
		// loop relies on accept returning null when nothing is waiting.
		channel.configureBlocking(false);

		SocketAddress address = info.getBindAddress();
		channel.socket().bind(address);
		// 수신버퍼사이즈를 기본 크기로부터 2배 늘린다.
		ServerSocket socket = channel.socket();
		int bufSize = socket.getReceiveBufferSize();
		// For example, a default of 64 KB leads to a request for 128 KB; the operating system may
		// adjust the size it actually grants.
		socket.setReceiveBufferSize(bufSize * 2);

		// Storing this acceptor and the socket in info lets accept handling find the acceptor and
		// lets unbind find the socket later.
		info.setService(this);
		info.setServerSocket(channel.socket());

		NonBlockedSessionProcessor processor = container.getSessionProcessor();
		processor.registAcceptOperation(channel, info);
	}

	@Override
	protected final void unbindServerSocket(NonBlockedServerSocketConfig config, SocketServiceInfo info) throws Throwable {
		ServerSocket socket = info.getServerSocket();
		// A missing socket means this info was never bound, so the condition is reported and
		// nothing is closed.
		if(socket == null) {
			ExceptionGW.filterMessage(131071, 
					ResourceContext.getBundledMessage("uninitialized.acceptor.config", info.toString()));
			return;
		}

		ServerSocketChannel channel = socket.getChannel();
		if (channel == null) {
			ExceptionGW.filterMessage(131071, 
					ResourceContext.getBundledMessage("server.socket.does.not.have.socket.channel", socket.toString()));
			return;
		}

		// TCP 연결과 바인드를 해제
		channel.close();
		socket.close();
	}

	/**
	 * 클라이언트 접속을 관할하는 Acceptor 프로세서 셋팅 시작
	 */
	public void startAccept() {
		//비동기적으로 실행하고
		final NonBlockedSessionProcessor processor = container.getSessionProcessor();
		// start runs on an async thread, so startAccept returns without waiting for the processor.
		Runnable asyncRunnable = new Runnable() {
			public void run() {
				processor.start();
			}
		};

		AsyncExecService.getService().execAsync(asyncRunnable);
	}

	/**
	 * 클라이언트 접속을 관할하는 Acceptor 프로세서 셋팅 정지
	 */
	public void stopAccept() {
		//동기적으로 실행
		container.getSessionProcessor().stop();
	}

	/** 닫기가 완료되었는지 여부 */
	private boolean close = false;

	@Override
	public void close() throws IOException {
		// The flag is tested and set under the lock, so only the first close goes on to unbind and
		// stop, and later or concurrent calls return at once. The unbind and stop themselves run
		// outside the lock.
		synchronized (this) {
			if (close)
				return;

			close = true;
		}

		unbindAll();
		stopAccept();
	}

	@ValidationMethod
	public final void validateNonBlockedServerSocketAcceptor() {
		// startAccept uses the container, so the container must already be assigned when
		// validation runs.
		startAccept();
	}

	/** 부모가 되는 컨테이너 */
    @ParentAssign
    NonBlockedServerSocketContainer container = null;
    public final NonBlockedServerSocketContainer getContainer() {
		return container;
	}
    public final void setContainer(NonBlockedServerSocketContainer container) {
		this.container = container;
	}
}
