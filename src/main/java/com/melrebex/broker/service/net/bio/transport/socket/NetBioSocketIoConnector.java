/*
 * Client connector that opens a blocking socket session to a remote address, retrying refused
 * connections until the configured connect timeout has elapsed since the first attempt.
 */
package com.melrebex.broker.service.net.bio.transport.socket;

import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.Reflector;
import com.melrebex.broker.service.net.core.IoConnectorConfig;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.service.net.transport.socket.SocketIoConnectorAdapter;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class NetBioSocketIoConnector extends SocketIoConnectorAdapter
{
	NetBioSocketIoConnector(SocketIoConnectorConfig config) {
		setConnectorConfig(config);
	}

	public final IoSession connect(InetSocketAddress remoteAddress, InetSocketAddress localAddress, IoConnectorConfig conf) throws Exception
	{
		// With a 1000 ms timeout, retries stop one second after entry, but each connect may itself
		// wait the full timeout.
		long fnlTm = System.currentTimeMillis() + conf.getConnectTimeout();
		Exception stack = null;

		do
		{
			Socket soc = null;
			SocketIoSession session = null;

			try
			{
				soc = new Socket();

				if(localAddress != null) {
					soc.bind(localAddress);
				}

				soc.connect(remoteAddress, conf.getConnectTimeout());
				session = new SocketIoSession(this, conf, soc);

				// A session that fails to open is closed and retried; if no ConnectException was
				// seen, the call ends with null.
				if(session.open()) {
					return(session);
				}

				ObjectFinalizer.close(session);
			}
			catch(Exception thw)
			{
				ObjectFinalizer.close(soc);
				ObjectFinalizer.close(session);

				// Only a ConnectException is retried, after a 500 ms pause, and the latest one is
				// rethrown at the deadline; any other exception propagates at once.
				if(thw instanceof ConnectException)
				{
					Reflector.delay(null, 500L);
					stack = thw;
				}
				else {
					throw(thw);
				}
			}
		}
		while(System.currentTimeMillis() < fnlTm);

		if(stack != null) {
			throw(stack);
		}

		return(null);
	}
}
