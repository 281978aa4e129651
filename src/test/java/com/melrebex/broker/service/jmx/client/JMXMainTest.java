/*
 * Runs JMXMain in its own process with a host:port argument and checks the outcome. Against a JVM
 * with deadlocked threads, it must exit 0 and leave exactly one .dump file in the folder that
 * names the threads and their owner. Against a port with no listener, it must print a connect
 * error that names the address.
 */
package com.melrebex.broker.service.jmx.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrebex.broker.TestSupport;
import com.melrebex.broker.service.jmx.DeadlockVm;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** JMXMain host:port run as a user runs it: the thread dump of a JVM reached over JMX, to a file. */
public class JMXMainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void dumpNamesTheThreadsOfTheTargetVm() throws Exception {
		int port = TestSupport.freePort();
		Process vm = DeadlockVm.start(port);
		try {
			File dir = tmp.getRoot();
			// The dump file is expected in dir, the temporary folder the run is given.
			int exit = TestSupport.run(dir, JMXMain.class.getName(), "127.0.0.1:" + port);
			// The process output is the assertion message, so a non-zero exit shows what JMXMain
			// printed.
			assertEquals(TestSupport.output(dir), 0, exit);
			File[] dumps = dir.listFiles((d, name) -> name.endsWith(".dump"));
			assertEquals(1, dumps.length);
			String dump = new String(Files.readAllBytes(dumps[0].toPath()));
			assertTrue(dump, dump.startsWith("Full Java thread dump"));
			assertTrue(dump, dump.contains("\"deadlock-left\"") && dump.contains("owned by deadlock-right"));
		} finally {
			vm.destroyForcibly().waitFor();
		}
	}

	@Test(timeout = 60000)
	public void portWithoutListenerGivesConnectError() throws Exception {
		// A port just found free has no listener, so the connect fails; only the printed error key
		// with default, jmxrmi and the address is checked, not the exit code.
		int port = TestSupport.freePort();
		TestSupport.run(tmp.getRoot(), JMXMain.class.getName(), "127.0.0.1:" + port);
		String out = TestSupport.output(tmp.getRoot());
		assertTrue(out, out.contains("jmx.connect.error[default][jmxrmi@127.0.0.1:" + port + "]"));
	}
}
