/*
 * Client socket service configured with a container name and a connector config. On validation it
 * finds the named container through the root service, builds a connector on that container's
 * session processor and registers itself as the container's child. getConnector returns null until
 * validation has run.
 */
package com.melrebex.broker.service.net.nio.transport.socket;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.kernel.KernelServiceImpl;
import com.melrebex.broker.service.net.core.IoServiceConfig;
import com.melrebex.broker.service.net.transport.socket.SocketIoConnectorService;

public final class NonBlockedClientSocketService extends KernelServiceImpl implements SocketIoConnectorService {
	NonBlockedClientSocketConnector connector = null;

	public final NonBlockedClientSocketConnector getConnector() {
		return connector;
	}

	public IoServiceConfig getServiceConfig() {
		return connectorConfig;
	}

	@ValidationMethod
	public final void validateNonBlockedClientSocketService() {
		NonBlockedClientSocketContainer container = NonBlockedClientSocketRootService.getService().lookupContainerService(containerServiceName);
		// containerServiceName and connectorConfig must both be set before this point. Every
		// service in one container shares that container's session processor.
		connector = new NonBlockedClientSocketConnector(container.getSessionProcessor(), connectorConfig);

		container.registChildService(this);
	}

	/** 부모가 되는 컨테이너 서비스 이름 */
    @MemberField(elementName="container-service-name", nullable=false)
    String containerServiceName = null;
    public final String getContainerServiceName() {
		return containerServiceName;
	}
    public final void setContainerServiceName(String containerServiceName) {
		this.containerServiceName = containerServiceName;
	}

    @MemberField(elementName="config", nullable=false)
    NonBlockedClientSocketConfig connectorConfig = null;
    public final NonBlockedClientSocketConfig getConnectorConfig() {
		return connectorConfig;
	}
    public final void setConnectorConfig(NonBlockedClientSocketConfig connectorConfig) {
		this.connectorConfig = connectorConfig;
	}
}
