/*
 * Starts one broker JMX server for the whole class from jmx-server.xml. Its registry port is
 * chosen at run time, and its base folder holds logs/agent.log. The tests talk to it through a
 * single MBeanConnector client. They read the kernel service tree, list and download files under
 * the base, and read memory, thread and runtime data. They also start a connector node from
 * jmx-node.xml and record the events of a failing bind. stopServer disconnects the client and
 * destroys only the registry service bound to this class's port.
 */
package com.melrebex.broker.kernel.serivce.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrebex.broker.TestSupport;
import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.jmx.JMXEvent;
import com.melrebex.broker.jmx.resource.MemoryStatus;
import com.melrebex.broker.jmx.resource.MemoryUsageInfo;
import com.melrebex.broker.jmx.resource.ResourceLocationInfo;
import com.melrebex.broker.jmx.resource.ResourceMonitor;
import com.melrebex.broker.jmx.resource.RuntimeInfo;
import com.melrebex.broker.jmx.resource.ThreadStatus;
import com.melrebex.broker.jmx.resource.ThreadTraceInfo;
import com.melrebex.broker.kernel.KernelServiceReference;
import com.melrebex.broker.kernel.jmx.KernelServiceManageMBean;
import com.melrebex.broker.kernel.jmx.RemoteFileManageMBean;
import com.melrebex.broker.service.bpel.connector.MBeanConnector;
import com.melrebex.broker.util.IFile;

import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The broker's JMX server, configured from XML on 127.0.0.1, and its clients. */
public class JMXDomainBinderTest {

	/**
	 * Created before startServer and removed after the class, so the base folder lasts through
	 * every test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Template values shared by both XML files; the port and base set in startServer are reused
	 * when the node module loads.
	 */
	static final Map<String, Object> model = new HashMap<String, Object>();
	static int port;
	static MBeanConnector client;

	@BeforeClass
	public static void startServer() throws Throwable {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		port = TestSupport.freePort();
		File base = tmp.newFolder("base");
		// One folder holding one file; the file listing test expects exactly this tree.
		new File(base, "logs").mkdir();
		Files.write(new File(base, "logs/agent.log").toPath(), "started\n".getBytes());
		model.put("port", String.valueOf(port));
		model.put("base", base.getPath());
		TestSupport.loadModule(JMXDomainBinderTest.class, "jmx-server.xml", model);
		client = MBeanConnector.createInstance();
		client.connect("127.0.0.1", port, "broker", null, null);
	}

	@AfterClass
	public static void stopServer() {
		if (client != null) {
			client.disconnect();
		}
		// Only the registry whose port matches this class's port is destroyed, leaving other
		// services under the JMX root in place.
		for (Object service : JMXRootService.getService().getChildServices()) {
			if (service instanceof JMXRegistryService && ((JMXRegistryService) service).getPort() == port) {
				((JMXRegistryService) service).destroy();
			}
		}
	}

	/**
	 * Collects the service URN of each child in the reference's KEY_CHILD_SERVICE list; the cast
	 * assumes every child is a KernelServiceReference.
	 */
	private static List<String> childUrns(KernelServiceReference reference) {
		List<String> urns = new ArrayList<String>();
		for (Object child : (List<?>) reference.getAttribute(KernelServiceReference.KEY_CHILD_SERVICE)) {
			urns.add(((KernelServiceReference) child).getStringAttribute(KernelServiceReference.KEY_SERVICE_URN));
		}
		return urns;
	}

	@Test(timeout = 30000)
	public void serviceManageListsTheServices() {
		KernelServiceManageMBean manage = client.getConnector().lookupMBean(KernelServiceManageMBean.BEAN_NAME,
				KernelServiceManageMBean.class);
		// With a null URN the returned reference's children include the "jmx" service.
		assertTrue(childUrns(manage.makeKernelServiceReference(null, true)).contains("jmx"));
		List<String> jmx = childUrns(manage.makeKernelServiceReference("jmx", true));
		// The registry URN joins host and port with no separator, so port 9999 gives
		// "jmx:registry-127.0.0.19999".
		assertTrue(jmx.toString(), jmx.contains("jmx:registry-127.0.0.1" + port));
	}

	@Test(timeout = 30000)
	public void fileManageListsAndReadsUnderItsBase() throws Exception {
		RemoteFileManageMBean files = client.getConnector().lookupMBean(
				new ObjectName(RemoteFileManageMBean.BEAN_BASE_NAME + "files"), RemoteFileManageMBean.class);
		ResourceLocationInfo[] root = files.list(files.getRootLocationInfo());
		// The root listing holds just the logs folder made in startServer.
		assertEquals(1, root.length);
		assertEquals("logs", root[0].getStringAttribute("KEY_RESOURCE_NAME"));
		ResourceLocationInfo[] logs = files.list(root[0]);
		assertEquals("agent.log", logs[0].getStringAttribute("KEY_RESOURCE_NAME"));
		// The downloaded IFile streams the content written in startServer, "started" plus a
		// newline.
		IFile file = files.download(logs[0]);
		try (InputStream in = file.getInputStream()) {
			assertEquals("started\n", new String(in.readAllBytes()));
		}
	}

	@Test(timeout = 30000)
	public void resourceMonitorReportsTheServersMemoryThreadsAndRuntime() throws Throwable {
		ResourceMonitor monitor = new ResourceMonitor(client);
		MemoryUsageInfo heap = monitor.getMemoryInfo().getTypedAttribute(MemoryStatus.KEY_HEAP_USAGE, MemoryUsageInfo.class);
		assertTrue(heap.toString(), heap.getNumericAttribute(MemoryUsageInfo.KEY_USED).longValue() > 0);
		List<String> threads = new ArrayList<String>();
		for (Object thread : (List<?>) monitor.getThreadStatus().getAttribute(ThreadStatus.KEY_CURRENT_LIST)) {
			threads.add(((ThreadTraceInfo) thread).getStringAttribute(ThreadTraceInfo.THREAD_NAME));
		}
		// RMI names its accept thread after the registry port, so this name shows the thread list
		// comes from the JVM hosting this registry.
		assertTrue(threads.toString(), threads.contains("RMI TCP Accept-" + port));
		// Server and test run in one JVM, so the reported runtime name equals this JVM's own
		// runtime MXBean name.
		assertEquals(ManagementFactory.getRuntimeMXBean().getName(), monitor.getRuntimeInfo().getStringAttribute(RuntimeInfo.KEY_NAME));
	}

	@Test(timeout = 30000)
	public void connectorNodeConnectsAsAKernelService() throws Exception {
		// Loads a second module with the same model; it defines the connector node looked up as
		// "broker-node".
		TestSupport.loadModule(JMXDomainBinderTest.class, "jmx-node.xml", model);
		JMXConnectorNode node = JMXConnectorService.getService().lookup("broker-node");
		try {
			assertEquals("START", node.getStatusName());
			KernelServiceManageMBean manage = node.lookupMBean(KernelServiceManageMBean.BEAN_NAME, KernelServiceManageMBean.class);
			// Once connected, the node appears as a kernel service under jmx with URN
			// "jmx:remote-connector".
			assertTrue(childUrns(manage.makeKernelServiceReference("jmx", true)).contains("jmx:remote-connector"));
		} finally {
			// Destroyed in finally so the node does not remain in the connector service for later
			// tests.
			node.destroy();
		}
	}

	@Test(timeout = 30000)
	public void failedBindReachesListenersOfAllEventsAsAnError() throws Exception {
		final ObjectName name = new ObjectName("test:type=broken");
		final List<Integer> types = new ArrayList<Integer>();
		// Records the type of each JMXEvent that carries this test's ObjectName, ignoring every
		// other broadcast.
		BroadcastEvent.Listener listener = new BroadcastEvent.Listener(true) {
			protected void fire(BroadcastEvent event) {
				if (event instanceof JMXEvent && name.equals(event.getAttribute("KEY_OBJECT_NAME"))) {
					types.add(((JMXEvent) event).getType());
				}
			}
		};
		try {
			// Binding a plain Object under the Runnable interface is expected to throw; the
			// exception is swallowed because only the events are checked.
			JMXRootService.getService().bind("broker-jmx", name, new Object(), Runnable.class);
		} catch (Throwable expected) {
		} finally {
			// Removed in finally so the listener stops collecting once the bind attempt is over.
			BroadcastEventBroker.getInstance().removeMessageListener(listener);
		}
		// The list must hold exactly one entry, the bind-error type; any extra or success event
		// fails the comparison.
		assertEquals(Arrays.asList(JMXEvent.TYPE_BIND_MBEAN_ERROR), types);
	}
}
