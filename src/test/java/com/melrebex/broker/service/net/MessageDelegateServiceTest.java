/*
 * Loads the object server with its routing and blocking client, then writes a String and a Date
 * through the client session. It checks that each message lands in the recording handler for its
 * class and that no handler receives anything extra. The client connector and the loaded services
 * are destroyed in finally.
 */
package com.melrebex.broker.service.net;

import com.melrebex.broker.TestSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.service.net.bio.transport.socket.NetBioClientSocketService;
import com.melrebex.broker.service.net.core.IoSession;

import java.io.File;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MessageDelegateServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 30000)
	public void eachMessageGoesToTheHandlerOfItsClass() throws Throwable {
		File dumps = tmp.getRoot();
		int port = TestSupport.freePort();
		// dump_dir sends the server's dump output to the temporary folder.
		KernelService[] loaded = NetTestSupport.load(getClass(), NetTestSupport.OBJECT_SERVER, "port", port, "name", "route", "dump_dir", dumps);
		try {
			IoSession session = NetBioClientSocketService.getService().lookupConnector("route-client").connect();
			Date date = new Date(1234567890L);
			session.write("text");
			session.write(date);
			// take is used for messages that must arrive and poll for ones that must be absent;
			// the test timeout bounds any wait.
			assertEquals("text", RecordingHandler.lookup("route-strings").take());
			assertEquals(date, RecordingHandler.lookup("route-dates").take());
			assertNull(RecordingHandler.lookup("route-maps").messages.poll());
			assertNull(RecordingHandler.lookup("route-strings").messages.poll());
			session.close();
		} finally {
			// The client connector is destroyed on its own, before the server services from the
			// load are destroyed in reverse order.
			NetBioClientSocketService.getService().getChildService("route-client").destroy();
			NetTestSupport.destroy(loaded);
		}
	}
}
