package com.melrebex.broker.service.jmx;

import com.melrebex.broker.TestSupport;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

/**
 * Test helper: a JVM whose threads deadlock-left and deadlock-right deadlock on each other's monitor, reached over
 * the JVM's own remote JMX on 127.0.0.1.
 */
public final class DeadlockVm {

	/** args[0]: how long the JVM lives, in ms */
	public static void main(String[] args) throws Exception {
		final Object left = new Object(), right = new Object();
		// The latch makes each thread take its first monitor before either asks for its second, so
		// the deadlock always forms and does not depend on scheduling.
		final CountDownLatch both = new CountDownLatch(2);
		lock("deadlock-left", left, right, both);
		lock("deadlock-right", right, left, both);
		Thread.sleep(Long.parseLong(args[0]));
	}

	private static void lock(String name, final Object first, final Object second, final CountDownLatch both) {
		Thread thread = new Thread(() -> {
			synchronized (first) {
				both.countDown();
				try {
					both.await();
				} catch (InterruptedException e) {
					// If interrupted before both are ready, the thread ends without asking for its
					// second monitor.
					return;
				}
				synchronized (second) {
				}
			}
		}, name);
		// Daemon threads let the JVM exit when main's sleep ends, even though both threads stay
		// blocked.
		thread.setDaemon(true);
		thread.start();
	}

	/** Starts it with remote JMX on 127.0.0.1:port (no authentication, no SSL); returns once the port answers. */
	public static Process start(int port) throws Exception {
		// The registry and the RMI server share one port, so a single port is enough.
		Process vm = TestSupport.java("-Dcom.sun.management.jmxremote.port=" + port,
				"-Dcom.sun.management.jmxremote.rmi.port=" + port, "-Dcom.sun.management.jmxremote.host=127.0.0.1",
				"-Dcom.sun.management.jmxremote.authenticate=false", "-Dcom.sun.management.jmxremote.ssl=false",
				"-Djava.rmi.server.hostname=127.0.0.1", DeadlockVm.class.getName(), "60000")
				.redirectOutput(Redirect.DISCARD).start();
		// Polls every 100 ms for up to 30 s. A JVM that dies first, or never opens the port, is
		// killed and the last connect error is thrown.
		for (long end = System.currentTimeMillis() + 30000;; Thread.sleep(100)) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return vm;
			} catch (IOException notYet) {
				if (System.currentTimeMillis() > end || !vm.isAlive()) {
					vm.destroyForcibly().waitFor();
					throw notYet;
				}
			}
		}
	}
}
