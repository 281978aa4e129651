package com.melrebex.broker.service.net;

import com.melrebex.broker.TestSupport;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.kernel.serivce.AsyncExecService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * loads test XML as the agent loads its module.xml (a FreeMarker template rendered, then digested, then the queued start
 * jobs run), and talks to a line server on 127.0.0.1
 */
public final class NetTestSupport {

	/** non-blocking telnet console and its exit command; model: name (of its services and command context), port */
	public static final String CONSOLE_SERVER = "/com/melrebex/broker/service/context/command/console-server.xml";

	/** object server with the routing and its blocking client (see the file); model: name, port, dump_dir */
	public static final String OBJECT_SERVER = "/com/melrebex/broker/service/net/object-server.xml";

	private NetTestSupport() {}

	/** @param keyValues key, value, ... of the template's model */
	public static KernelService[] load(Class<?> owner, String resource, Object... keyValues) throws Exception {
		Map<String, Object> model = new HashMap<String, Object>();
		// Values are stored as text, so a port or a File passes as its String form. An odd count
		// throws ArrayIndexOutOfBoundsException at the last key.
		for (int i = 0; i < keyValues.length; i += 2) {
			model.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
		}
		List<?> module = TestSupport.loadModule(owner, resource, model);
		// as the agent's Main after loading: runs the start jobs the objects queued (acceptors, processors)
		AsyncExecService.getService().executeJobs();
		// Only the kernel services are returned, in load order, which destroy reverses.
		return module.stream().filter(KernelService.class::isInstance).toArray(KernelService[]::new);
	}

	/** destroys the kernel services of a load, the last loaded first */
	public static void destroy(KernelService[] loaded) {
		for (int i = loaded.length - 1; i >= 0; i--) {
			loaded[i].destroy();
		}
	}

	public static Socket connect(int port) throws IOException {
		Socket socket = new Socket();
		// 5 s to connect, then 10 s per read, so a silent server fails the read instead of hanging
		// the test.
		socket.connect(new InetSocketAddress("127.0.0.1", port), 5000);
		socket.setSoTimeout(10000);
		return socket;
	}

	/** reads until the text ends with the marker or the peer closes, bounded by the socket's timeout */
	public static String readUntil(Socket socket, String marker) throws IOException {
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0) {
			out.write(b);
			// The whole buffer is decoded again after each byte, so the cost grows with the square
			// of the answer length.
			if (out.toString(StandardCharsets.UTF_8).endsWith(marker)) {
				break;
			}
		}
		// If the peer closes before the marker, whatever arrived is returned. A timeout throws
		// SocketTimeoutException instead.
		return out.toString(StandardCharsets.UTF_8);
	}

	/** sends a line and reads the answer up to the console's prompt (or the close) */
	public static String command(Socket socket, String line) throws IOException {
		socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
		// The console ends each answer with the prompt line >> followed by CRLF.
		return readUntil(socket, ">>\r\n");
	}
}
