/*
 * Container for server socket services that owns one acceptor and binds or unbinds configs through
 * it. startService and stopService are synchronized on the container, so binds and unbinds do not
 * interleave. Stop unbinds everything before the base stop, and destroy closes the acceptor, which
 * also stops its session processor. Validation registers the container with the server root
 * service.
 */
package com.melrebex.broker.service.net.nio.transport.socket;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.lang.ObjectFinalizer;

import java.io.IOException;

public final class NonBlockedServerSocketContainer extends NonBlockedSocketContainer {
	// 자식 서비스 타입
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static final Class<? extends KernelService>[] SERVICE_CHILD_TYPES = (Class<? extends KernelService>[]) new Class[] {
			NonBlockedServerSocketService.class
	};

	public NonBlockedServerSocketContainer() {
		// 고정된 서비스 타입 셋팅하기
		setChildTypes(SERVICE_CHILD_TYPES);
	}

	public final synchronized void startService(NonBlockedServerSocketConfig conf) throws IOException {
		acceptor.bind(conf);
	}

	public final synchronized void stopService(NonBlockedServerSocketConfig conf) throws IOException {
		acceptor.unbind(conf);
	}

	@Override
	protected void doStop() throws Throwable {
		// 모든 바인드를 해제하고
		acceptor.unbindAll();
		super.doStop();
	}

	@Override
	protected void doDestroy() {
		// 이 컨테이너에서 관리하고 있는 자원(acceptor)를 회수한다.
		ObjectFinalizer.close(acceptor);
		super.doDestroy();
	}

	public final NonBlockedServerSocketService lookup(String serviceName) {
		return (NonBlockedServerSocketService) getChildService(serviceName);
	}

	@ValidationMethod
	public final void validateNetBioServerSocketContainer() {
		NonBlockedServerSocketRootService.getService().registChildService(this);
	}

	/** 클라이언트 접속을 받는 acceptor */
	@MemberField(elementName = "acceptor", nullable = false)
	NonBlockedServerSocketAcceptor acceptor = null;

	public final NonBlockedServerSocketAcceptor getAcceptor() {
		return acceptor;
	}

	public final void setAcceptor(NonBlockedServerSocketAcceptor acceptor) {
		this.acceptor = acceptor;
	}
}
