/*
 * Singleton master service that holds one child connector service per client socket configuration.
 * Each config registers itself here and becomes a NetBioClientSocketConnector child named by its
 * id. Callers later fetch that child's connector by the same id through lookupConnector.
 */
package com.melrebex.broker.service.net.bio.transport.socket;

import com.melrebex.broker.kernel.AbstractMasterKernelService;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.net.NetChildService;

public final class NetBioClientSocketService extends AbstractMasterKernelService implements NetChildService
{
	public static final String SERVICE_NAME = "bio.connector";
	private static final Class<? extends KernelService>[] SERVICE_CHILD_TYPES = new Class[]{
		NetBioClientSocketConnector.class
	};

	/**
	 * Created eagerly when the class loads, so getService never returns null.
	 */
	private static final NetBioClientSocketService service = new NetBioClientSocketService();

	public static final NetBioClientSocketService getService() {
		return(service);
	}

	private NetBioClientSocketService()
	{
		super(
			null,
			SERVICE_NAME,
			ResourceContext.getBundledMessage("net.nio.client.socket.master.service.desc"),
			SERVICE_CHILD_TYPES
		);
	}

	public final void registSocketIoConnectorAsService(SocketIoConnectorConfig cfg)
	{
		NetBioClientSocketConnector service = new NetBioClientSocketConnector(cfg);
		registChildService(service);
	}

	public final NetBioSocketIoConnector lookupConnector(String connectorName)
	{
		// The lookup key is the config id that the child was built with.
		NetBioClientSocketConnector service = (NetBioClientSocketConnector)getChildService(connectorName);

		// An unknown name is reported through ExceptionGW.filterMessage; if that call returns
		// instead of throwing, the caller gets null.
		if(service == null)
		{
			ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("cannot.find.sub.connector.service", connectorName));
			return(null);
		}

		return(service.getConnector());
	}
}
