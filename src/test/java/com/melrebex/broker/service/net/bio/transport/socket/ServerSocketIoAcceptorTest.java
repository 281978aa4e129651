/*
 * Starts a blocking-IO server from bio-server.xml on a free port and retries a client connection
 * until one succeeds. It then closes the container's acceptor and retries binding the same port
 * until that succeeds. This shows close released the port. If either loop never ends, the
 * 30-second timeout fails the test.
 */
package com.melrebex.broker.service.net.bio.transport.socket;

import com.melrebex.broker.TestSupport;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.service.net.NetTestSupport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ServerSocketIoAcceptorTest {

	@Test(timeout = 30000)
	public void closingTheAcceptorReleasesItsBoundPort() throws Throwable {
		int port = TestSupport.freePort();
		KernelService[] server = NetTestSupport.load(getClass(), "bio-server.xml", "port", port, "name", "bio-server");
		try {
			while (true) {
				try (Socket probe = new Socket("127.0.0.1", port)) {
					break;
				} catch (IOException notYetBound) {
					Thread.sleep(100);
				}
			}
			((NetBioServerSocketContainer) server[1]).acceptor.close();
			while (true) {
				try (ServerSocket again = new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1"))) {
					break;
				} catch (IOException stillBound) {
					Thread.sleep(100);
				}
			}
		} finally {
			NetTestSupport.destroy(server);
		}
	}
}
