/*
 * Talks to the console server through a plain socket after loading the server on a free port. It
 * reads the banner up to the prompt, sends an unknown command and then exit, and checks the exact
 * text including CRLF line ends. The socket closes through try-with-resources, and the loaded
 * services are destroyed in finally.
 */
package com.melrebex.broker.service.net.nio.transport.socket;

import com.melrebex.broker.TestSupport;
import static org.junit.Assert.assertEquals;

import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.service.net.NetTestSupport;

import java.net.Socket;

import org.junit.Test;

public class NonBlockedServerSocketContainerTest {

	@Test(timeout = 30000)
	public void consoleWelcomesRejectsAnUnknownCommandAndRunsExit() throws Exception {
		int port = TestSupport.freePort();
		KernelService[] loaded = NetTestSupport.load(getClass(), NetTestSupport.CONSOLE_SERVER, "port", port, "name", "nio-test");
		try (Socket socket = NetTestSupport.connect(port)) {
			// readUntil reads until the text ends with the prompt and CRLF, so the banner and the
			// prompt come back together in one string.
			assertEquals("broker console\r\n>>\r\n", NetTestSupport.readUntil(socket, ">>\r\n"));
			// An unknown command gives an error line followed by a fresh prompt.
			assertEquals("target process lookup fail.\r\n>>\r\n", NetTestSupport.command(socket, "nothing"));
			// ExitCommandEntry says goodbye and the server closes the session
			assertEquals("bye~\r\n", NetTestSupport.command(socket, "exit"));
		} finally {
			NetTestSupport.destroy(loaded);
		}
	}
}
