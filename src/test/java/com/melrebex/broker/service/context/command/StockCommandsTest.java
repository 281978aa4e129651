/*
 * Starts the console server and the stock console commands from XML on free ports. A JMX connector
 * server on loopback exposes this JVM's platform MBeans. The tests send command lines over a
 * socket and compare each reply up to the >> prompt. They cover service list, stop and start by
 * number, trace-on and trace-off of the debug echo trace, and dump to the socket and to a file.
 * Setup runs once for the class. Teardown clears the JMX connection entry, destroys the loaded
 * services in reverse order, stops the connector and unexports the registry.
 */
package com.melrebex.broker.service.context.command;

import com.melrebex.broker.TestSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.kernel.serivce.DebugEchoEventEchoService;
import com.melrebex.broker.service.jmx.JMXConnectionContextService;
import com.melrebex.broker.service.net.NetTestSupport;
import com.melrebex.broker.service.net.nio.transport.socket.NonBlockedServerSocketRootService;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collections;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * the broker's stock console commands, on a console server configured as a user configures it
 */
public class StockCommandsTest {

	/**
	 * Used as the console's container service name, in its console child NAME-console, in the JMX
	 * connection entry NAME-jmx and in the reader thread name the dump must show.
	 */
	static final String NAME = "commands-test";
	static int port;
	/**
	 * Kernel services from the two XML loads, kept so teardown can destroy them, with commands
	 * destroyed before server.
	 */
	static KernelService[] server, commands;
	// this vm's JMX agent on 127.0.0.1, read by the thread dump
	static Registry registry;
	static JMXConnectorServer jmx;
	@ClassRule
	public static TemporaryFolder dumpBase = new TemporaryFolder();

	@BeforeClass
	public static void load() throws Exception {
		int jmxPort = TestSupport.freePort();
		// the stubs the registry hands out name this address, not the machine's
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		// Both the registry and the connector server's RMI objects listen only on loopback through
		// this factory.
		RMIServerSocketFactory loopback = p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
		registry = LocateRegistry.createRegistry(jmxPort, null, loopback);
		jmx = JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + jmxPort + "/jmxrmi"),
				Collections.singletonMap(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback),
				ManagementFactory.getPlatformMBeanServer());
		jmx.start();
		port = TestSupport.freePort();
		// The console server is loaded first. The commands load next with jmx_port, so the dump
		// command reaches this JVM through the connector started above. They also get dump_base as
		// the folder for dump files.
		server = NetTestSupport.load(StockCommandsTest.class, NetTestSupport.CONSOLE_SERVER, "port", port, "name", NAME);
		commands = NetTestSupport.load(StockCommandsTest.class, "console-commands.xml", "jmx_port", jmxPort, "name", NAME,
				"dump_base", dumpBase.getRoot().getPath());
	}

	@AfterClass
	public static void destroy() throws Exception {
		JMXConnectionContextService.getService().lookupEntry(NAME + "-jmx", "local").clearConnection();
		NetTestSupport.destroy(commands);
		NetTestSupport.destroy(server);
		jmx.stop();
		UnicastRemoteObject.unexportObject(registry, true);
	}

	static Socket open() throws IOException {
		Socket socket = NetTestSupport.connect(port);
		// Consumes the greeting up to the first prompt, so each command's reply starts with its
		// own output.
		NetTestSupport.readUntil(socket, ">>\r\n");
		return socket;
	}

	@Test(timeout = 30000)
	public void serviceListsStopsAndStartsAServiceByItsNumber() throws Exception {
		KernelService console = NonBlockedServerSocketRootService.getService().lookupContainerService(NAME).getChildService(NAME + "-console");
		int number = console.getServiceNumber();
		try (Socket socket = open()) {
			String list = NetTestSupport.command(socket, "service list " + NAME + "-console");
			assertTrue(list, list.startsWith("ID  \tKEY WORD"));
			// (?s) lets .* span lines; after the header, the console service's row must show its
			// number, START state and name.
			assertTrue(list, list.matches("(?s).*\r\n" + number + " *\t.*\tSTART +\t" + NAME + "-console .*"));

			assertEquals(NAME + "-console stop successfully\r\n>>\r\n", NetTestSupport.command(socket, "service stop " + number));
			// the listening socket closes with the acceptor's next select, within its pool-popup-delay-time
			for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(100)) {
				try (Socket accepted = NetTestSupport.connect(port)) {
					assertTrue("the stopped console still accepts", System.currentTimeMillis() < end);
				} catch (IOException refusedOrReset) {
					break;
				}
			}
			assertEquals(NAME + "-console start successfully\r\n>>\r\n", NetTestSupport.command(socket, "service start " + number));
			// A fresh session that reaches the prompt shows the restarted console accepts
			// connections again.
			open().close();

			// An unknown service number and an unknown subcommand each answer with a message key
			// and its argument, followed by the prompt.
			assertEquals("cannot.find.service[99999]\r\n>>\r\n", NetTestSupport.command(socket, "service stop 99999"));
			assertEquals("command.not.found[halt]\r\n>>\r\n", NetTestSupport.command(socket, "service halt 1"));
		}
	}

	@Test(timeout = 30000)
	public void traceOnStartsAndTraceOffStopsTheDebugEchoTrace() throws Exception {
		String desc = DebugEchoEventEchoService.getService().getServiceDesc();
		try (Socket socket = open()) {
			// Each command is sent twice, so both the state change and the reply for an already
			// reached state are checked.
			assertEquals(desc + " start successfully\r\n>>\r\n", NetTestSupport.command(socket, "trace-on"));
			assertEquals(desc + " is already started\r\n>>\r\n", NetTestSupport.command(socket, "trace-on"));
			assertEquals(desc + " stop successfully\r\n>>\r\n", NetTestSupport.command(socket, "trace-off"));
			assertEquals(desc + " is already stoped or initial state\r\n>>\r\n", NetTestSupport.command(socket, "trace-off"));
		}
	}

	@Test(timeout = 30000)
	public void dumpEchoesTheThreadsOfTheVm() throws Exception {
		try (Socket socket = open()) {
			String dump = NetTestSupport.command(socket, "dump");
			assertTrue(dump, dump.startsWith("Full Java thread dump\r\n"));
			// The dump, read over JMX, must include this console's reader thread and end with the
			// deadlock check line.
			assertTrue(dump, dump.contains(NAME + "-reader") && dump.endsWith("No deadlock found.\r\n>>\r\n"));

			// With an argument, dump writes threads.dump under dump_base and answers only with a
			// success line.
			assertEquals("dump out success.\r\n>>\r\n", NetTestSupport.command(socket, "dump threads"));
			String file = new String(Files.readAllBytes(new File(dumpBase.getRoot(), "threads.dump").toPath()));
			assertTrue(file, file.startsWith("Full Java thread dump") && file.contains(NAME + "-reader"));
		}
	}
}
