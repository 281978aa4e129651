/*
 * Loads the console server and a non-blocking client container from XML on a free port, then
 * connects the container's client. It checks the console dialogue as received by a recording
 * handler. The banner and prompt may arrive as one message or as two, so a second take is joined
 * when the first lacks the prompt.
 */
package com.melrebex.broker.service.net.nio.transport.socket;

import com.melrebex.broker.TestSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.service.net.NetTestSupport;
import com.melrebex.broker.service.net.RecordingHandler;
import com.melrebex.broker.service.net.core.IoSession;

import org.junit.Test;

public class NonBlockedClientSocketContainerTest {

	@Test(timeout = 30000)
	public void nonBlockingClientTalksToTheConsole() throws Throwable {
		int port = TestSupport.freePort();
		KernelService[] server = NetTestSupport.load(getClass(), NetTestSupport.CONSOLE_SERVER, "port", port, "name", "nio-client-test");
		KernelService[] client = NetTestSupport.load(getClass(), "nio-client.xml", "port", port, "name", "nio-client");
		try {
			IoSession session = NonBlockedClientSocketRootService.getService().lookupContainerService("nio-client")
					.lookup("nio-client-client").getConnector().connect();
			// Waits up to ten seconds for the session to open, and it must report true before any
			// message is expected.
			assertTrue(session.openJoin(10000));
			RecordingHandler lines = RecordingHandler.lookup("nio-client-lines");
			// the lines of one read are decoded as one message
			String welcome = (String) lines.take();
			// When the banner and prompt come in separate reads, the first message holds only the
			// banner; the second is joined with CRLF to match the single-read form.
			if (!welcome.endsWith(">>")) {
				welcome += "\r\n" + lines.take();
			}
			assertEquals("broker console\r\n>>", welcome);
			session.write("exit");
			assertEquals("bye~", lines.take());
		} finally {
			// The client container is destroyed before the server.
			NetTestSupport.destroy(client);
			NetTestSupport.destroy(server);
		}
	}
}
