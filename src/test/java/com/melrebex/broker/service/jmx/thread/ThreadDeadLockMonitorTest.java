/*
 * Starts a JVM with two deadlocked threads, then loads deadlock-monitor.xml with its port and an
 * output folder. The test waits up to 30 s for a file there that names both threads and who owns
 * the monitor each waits for. The finally block removes the monitor and dump listener from the
 * shared services they registered with. It also clears and destroys the JMX connection container
 * and kills the JVM.
 */
package com.melrebex.broker.service.jmx.thread;

import static org.junit.Assert.assertTrue;

import com.melrebex.broker.TestSupport;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.service.jmx.DeadlockVm;
import com.melrebex.broker.service.jmx.JMXConnectionContainerService;
import com.melrebex.broker.service.resource.ResourceMonitoringMasterService;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The deadlock monitor, configured from XML, watching another JVM over JMX; the dump listener writes the deadlock. */
public class ThreadDeadLockMonitorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 90000)
	public void deadlockOfTheWatchedVmIsDumped() throws Exception {
		int port = TestSupport.freePort();
		Process vm = DeadlockVm.start(port);
		List<?> module = null;
		try {
			Map<String, Object> model = new HashMap<String, Object>();
			// Model values are passed as strings, so the port is converted first.
			model.put("port", String.valueOf(port));
			model.put("dir", tmp.getRoot().getPath());
			module = TestSupport.loadModule(getClass(), "deadlock-monitor.xml", model);
			String dump = "";
			// Loops every 200 ms until the text read contains deadlock-right; the assert at the
			// top of each pass fails the test once 30 s have passed.
			for (long end = System.currentTimeMillis() + 30000; !dump.contains("deadlock-right"); Thread.sleep(200)) {
				assertTrue("no dump in 30 s", System.currentTimeMillis() < end);
				// Each pass reads every file in the folder but keeps only the last file's text, so
				// the check relies on the listener writing one file.
				for (File file : tmp.getRoot().listFiles()) {
					dump = new String(Files.readAllBytes(file.toPath()));
				}
			}
			assertTrue(dump, dump.contains("Deadlock found "));
			assertTrue(dump, dump.contains("\"deadlock-left\"") && dump.contains("owned by deadlock-right"));
			assertTrue(dump, dump.contains("\"deadlock-right\"") && dump.contains("owned by deadlock-left"));
		} finally {
			// module stays null when loading fails, so an empty list is walked instead.
			for (Object part : module == null ? List.of() : module) {
				if (part instanceof ThreadDeadLockMonitor) {
					// The monitor and listener are registered with process-wide services, so they
					// are removed from those services here.
					ResourceMonitoringMasterService.getService().remove((ThreadDeadLockMonitor) part);
				} else if (part instanceof ThreadDumpListener) {
					BroadcastEventBroker.getInstance().removeMessageListener((ThreadDumpListener) part);
				} else if (part instanceof JMXConnectionContainerService) {
					((JMXConnectionContainerService) part).lookupEntry("target-vm").clearConnection();
					((JMXConnectionContainerService) part).destroy();
				}
			}
			vm.destroyForcibly().waitFor();
		}
	}
}
