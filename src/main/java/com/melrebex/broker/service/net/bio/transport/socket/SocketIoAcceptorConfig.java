/*
 * Acceptor configuration that, on validation, finds its named container under the server socket
 * master service and registers itself there, which creates the child service that binds its
 * address.
 */
package com.melrebex.broker.service.net.bio.transport.socket;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.net.bio.BlockedIoAcceptorConfig;
import com.melrebex.broker.service.net.bio.BlockedIoServiceConfigAdapter;

public final class SocketIoAcceptorConfig extends BlockedIoServiceConfigAdapter implements BlockedIoAcceptorConfig
{
	@ValidationMethod
	private final void validationSocketIoAcceptorConfig() throws Throwable
	{
		NetBioServerSocketContainer container = (NetBioServerSocketContainer)NetBioServerSocketService.getService().getChildService(
			containerName
		);

		// An unknown container name is reported through ExceptionGW, and the config is then
		// registered nowhere.
		if(container == null)
		{
			ExceptionGW.filterMessage(
				131071,
				ResourceContext.getBundledMessage("unknown.container.service.name", containerName)
			);
			return;
		}

		container.registAcceptorConfig(this);
	}

	@MemberField(elementName="service-container", nullable=false)
	String containerName = null;
}
