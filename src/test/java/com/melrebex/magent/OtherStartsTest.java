/*
 * Starts the agent in other ways than Main: through ServiceWrapper, with verbose logging, and as
 * the DBTest tool. Each test runs its own processes through AgentRun, and each checks the exit
 * code, the log or the printed output.
 */
package com.melrebex.magent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** The agent's other starts: ServiceWrapper, -Dverbose=true, and DBTest. */
public class OtherStartsTest {

	final AgentRun run;

	public OtherStartsTest() throws Exception {
		run = new AgentRun();
	}

	@After
	public void stop() {
		run.close();
	}

	@Test(timeout = 120000)
	public void serviceWrapperSendsAndEndsOnShutdown() throws Exception {
		// Set before startAgent, because launch uses command as the main class.
		run.command = new String[] { "com.melrebex.magent.service.ServiceWrapper" };
		run.startGateway();
		run.startAgent();
		AgentSmsTest.update("INSERT INTO EM_TRAN (TRAN_PHONE, TRAN_CALLBACK, TRAN_MSG) VALUES ('01011112222', '0212345678', 'hello')");
		run.waitFor(() -> AgentSmsTest.query("SELECT TRAN_STATUS FROM EM_TRAN").equals(List.of("3")), 30000);
		run.run("com.melrebex.magent.InternalCommand", "kill");
		// The kill command must end the wrapper within 30 s and with exit code 0.
		assertTrue(run.agent.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, run.agent.exitValue());
	}

	@Test(timeout = 120000)
	public void verboseLogsDebugEvents() throws Exception {
		// Placed before the main class, so it is a JVM option.
		run.command = new String[] { "-Dverbose=true", "com.melrebex.magent.Main" };
		run.startGateway();
		run.startAgent();
		// Opening a console session makes the executor pool log its debug event.
		run.run("com.melrebex.magent.InternalCommand", "status");
		// the debug event of the executor pool that took the console session
		run.waitFor(() -> run.log().contains("common - invoke.async.worker[SocketIoSession["), 10000);
	}

	@Test(timeout = 60000)
	public void dbTestPrintsMessages() throws Exception {
		AgentSmsTest.update("CREATE TABLE kb_tran_log (TRAN_MSG VARCHAR(160))");
		AgentSmsTest.update("INSERT INTO kb_tran_log VALUES ('hello one'), ('hello two')");
		String out = run.run("-Ddbtest.url=jdbc:mysql://127.0.0.1:3306/" + AgentRun.DB + "?useUnicode=no&characterEncoding=8859_1",
				"-Ddbtest.user=magent", "-Ddbtest.password=magentpw", "com.melrebex.magent.DBTest");
		// Each table row must print as a line ending in its message three times, separated by
		// colons.
		assertTrue(out, out.matches("(?s).*:hello one:hello one:hello one\r?\n[^\n]*:hello two:hello two:hello two\r?\n"));
	}
}
