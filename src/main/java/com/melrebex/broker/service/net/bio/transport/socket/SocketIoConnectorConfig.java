/*
 * Client connector configuration that registers itself with the client socket master service when
 * validated; that registration builds the connector service.
 */
package com.melrebex.broker.service.net.bio.transport.socket;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.service.net.bio.BlockedIoConnectorConfig;
import com.melrebex.broker.service.net.bio.BlockedIoServiceConfigAdapter;

public final class SocketIoConnectorConfig extends BlockedIoServiceConfigAdapter implements BlockedIoConnectorConfig
{
	public final int getConnectTimeout() {
		return(connectTimeout);
	}

	@ValidationMethod
	public final void validateSocketIoConnectorConfig() {
		NetBioClientSocketService.getService().registSocketIoConnectorAsService(this);
	}

	@MemberField(elementName="connect-timeout")
	int connectTimeout = 1000;
}
