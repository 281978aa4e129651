/*
 * Starts the console server and a blocking-socket client connector from XML on a free port, then
 * drives the console through the client session: it reads the banner and prompt, sends exit and
 * reads the farewell. Both services are torn down in finally, so a failed assertion leaves no port
 * or connector behind.
 */
package com.melrebex.broker.service.net.bio.transport.socket;

import com.melrebex.broker.TestSupport;
import static org.junit.Assert.assertEquals;

import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.service.net.NetTestSupport;
import com.melrebex.broker.service.net.bio.BlockedIoSession;

import org.junit.Test;

public class SocketIoConnectorConfigTest {

	@Test(timeout = 30000)
	public void blockingClientTalksToTheConsole() throws Throwable {
		int port = TestSupport.freePort();
		KernelService[] server = NetTestSupport.load(getClass(), NetTestSupport.CONSOLE_SERVER, "port", port, "name", "bio-client-test");
		NetTestSupport.load(getClass(), "bio-client.xml", "port", port, "name", "bio-client");
		try {
			BlockedIoSession session = (BlockedIoSession) NetBioClientSocketService.getService().lookupConnector("bio-client").connect();
			// Each popupIncomingMessage call waits up to ten seconds for the next incoming
			// message; the banner and the prompt arrive as two separate messages here.
			assertEquals("broker console", session.popupIncomingMessage(10000));
			assertEquals(">>", session.popupIncomingMessage(10000));
			session.write("exit");
			assertEquals("bye~", session.popupIncomingMessage(10000));
			session.close();
		} finally {
			// The client connector is destroyed before the server it connects to.
			NetBioClientSocketService.getService().getChildService("bio-client").destroy();
			NetTestSupport.destroy(server);
		}
	}
}
