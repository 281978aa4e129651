/*
 * Starts a gateway and an agent for each test through AgentRun and uses the agent's admin console
 * in two ways. One test runs InternalCommand for status, tasks and kill. The other talks to the
 * admin port over a socket to resize a buffer and quit. The @After method closes the run whatever
 * the test outcome.
 */
package com.melrebex.magent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** The admin console of a running agent: InternalCommand and a session by hand. */
public class AdminConsoleTest {

	/**
	 * JUnit creates a new instance for every test, so each test gets its own run.
	 */
	final AgentRun run;

	public AdminConsoleTest() throws Exception {
		run = new AgentRun();
	}

	@After
	public void stop() {
		run.close();
	}

	@Test(timeout = 120000)
	public void internalCommandStatusTasksAndKill() throws Exception {
		run.startGateway();
		run.startAgent();
		String status = run.run("com.melrebex.magent.InternalCommand", "status");
		// The second column of each buffer row is the size that resize changes in the other test;
		// these are the values at start-up.
		assertTrue(status, status.contains("SRQB      100       0\r\nSRSB      500       0\r\nMRQB       20       0\r\nMRSB      200       0"));
		String tasks = run.run("com.melrebex.magent.InternalCommand", "tasks");
		assertTrue(tasks, tasks.matches("(?s).*\\.\\s+sms-scan\\.\\s+SMS source table scan\\..*RUNNING.*sms-sender-1\\..*OK.*"));
		run.run("com.melrebex.magent.InternalCommand", "kill");
		// kill must end the agent within 30 seconds with exit status 0.
		assertTrue(run.agent.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, run.agent.exitValue());
	}

	@Test(timeout = 120000)
	public void consoleResizeAndQuit() throws Exception {
		run.startGateway();
		run.startAgent();
		// A ten-second read timeout keeps answer from blocking forever if the prompt never comes.
		try (Socket s = new Socket("127.0.0.1", run.adminPort)) {
			s.setSoTimeout(10000);
			InputStream in = s.getInputStream();
			assertEquals("magent admin console\r\n>>\r\n", answer(s, in, null));
			assertEquals("buffer:SRQB resize success [200]\r\n\r\n>>\r\n", answer(s, in, "resize SRQB 200"));
			assertTrue(answer(s, in, "status").contains("SRQB      200       0"));
			assertEquals("invalid buffer name [XXXX]\r\n\r\n>>\r\n", answer(s, in, "resize XXXX 5"));
			s.getOutputStream().write("quit\r\n".getBytes());
			// After quit the server closes the connection, so the next read returns end of stream.
			assertEquals(-1, in.read());
		}
		// the agent runs on and keeps the new limit
		assertTrue(run.run("com.melrebex.magent.InternalCommand", "status").contains("SRQB      200       0"));
		assertTrue(run.agent.isAlive());
	}

	/** Sends the line (if any) and reads the answer up to the prompt. */
	static String answer(Socket s, InputStream in, String line) throws Exception {
		// Called without a line, it only reads; this is how the banner is taken.
		if (line != null)
			s.getOutputStream().write((line + "\r\n").getBytes());
		StringBuilder b = new StringBuilder();
		// Reads one byte at a time and stops at the prompt or at end of stream; each byte becomes
		// one char, which is enough for the ASCII replies checked here.
		for (int c; !b.toString().endsWith(">>\r\n") && (c = in.read()) >= 0;)
			b.append((char) c);
		return b.toString();
	}
}
