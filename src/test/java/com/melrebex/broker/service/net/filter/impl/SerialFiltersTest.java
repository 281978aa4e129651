/*
 * Checks the crypt and compress filters in two ways. End to end, a map is sent between an object
 * server and client whose filter chains are configured from XML. In isolation, two packets are
 * encrypted separately and decrypted together from one buffer. The end-to-end test also checks
 * which side writes a packet dump into the temporary folder.
 */
package com.melrebex.broker.service.net.filter.impl;

import com.melrebex.broker.TestSupport;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.service.net.NetTestSupport;
import com.melrebex.broker.service.net.RecordingHandler;
import com.melrebex.broker.service.net.bio.transport.socket.NetBioClientSocketService;
import com.melrebex.broker.service.net.core.CommunicationBuffer;
import com.melrebex.broker.service.net.core.IoSession;
import com.melrebex.broker.service.net.core.impl.DummySession;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * the object codec through the crypt and both compress filters, configured as a user configures them
 */
public class SerialFiltersTest {

	/**
	 * Gives each test a fresh dump directory that JUnit deletes afterwards, so the file count
	 * checked below starts from zero.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 30000)
	public void objectCrossesCompressAndCryptUnchangedAndOnlyTheReceivedPacketIsDumped() throws Throwable {
		File dumps = tmp.getRoot();
		int port = TestSupport.freePort();
		KernelService[] loaded = NetTestSupport.load(getClass(), NetTestSupport.OBJECT_SERVER, "port", port, "name", "filters", "dump_dir", dumps);
		try {
			HashMap<String, Object> message = new HashMap<String, Object>();
			// Twenty thousand identical characters make the payload large and highly compressible,
			// so the compress filters really shrink and restore data rather than pass a tiny
			// packet.
			char[] text = new char[20000];
			Arrays.fill(text, 'x');
			message.put("text", new String(text));
			// Mixed element types check that Integer, Long, String and Date stay distinct after
			// passing through the codec and filters.
			message.put("list", new ArrayList<Object>(Arrays.asList(1, 2L, "three", new Date(4L))));
			message.put("bytes", new byte[] { 0, 1, -1, 127 });
			IoSession session = NetBioClientSocketService.getService().lookupConnector("filters-client").connect();
			session.write(message);
			// The handler named filters-maps receives the decoded map on the server side; take
			// waits up to ten seconds for it.
			HashMap<Object, Object> received = new HashMap<Object, Object>((Map<?, ?>) RecordingHandler.lookup("filters-maps").take());
			// Arrays use identity equals, so the byte arrays are removed from both maps and
			// compared by content before the rest of the maps are compared.
			assertArrayEquals((byte[]) message.remove("bytes"), (byte[]) received.remove("bytes"));
			assertEquals(message, received);
			session.close();
			// the server dumps what it received; the client, configured for its input only, leaves no .out.dump
			File[] files = dumps.listFiles();
			// Exactly one non-empty file ending in .in.dump must exist; the listed files serve as
			// the failure message.
			assertTrue(Arrays.toString(files), files.length == 1 && files[0].getName().endsWith(".in.dump") && files[0].length() > 0);
		} finally {
			NetBioClientSocketService.getService().getChildService("filters-client").destroy();
			NetTestSupport.destroy(loaded);
		}
	}

	@Test
	public void cryptSeparatesPacketsReadTogether() throws Throwable {
		DummySession session = new DummySession();
		CryptIoFilter crypt = new CryptIoFilter();
		crypt.setKey("key");
		crypt.validationCryptIoFilter();
		CommunicationBuffer wire = CommunicationBuffer.getArrayInstance(10);
		// Two packets of different lengths are each encrypted on their own and appended to one
		// wire buffer, as if a single read had returned both.
		for (String packet : new String[] { "first packet", "second packet of 33 bytes, padded" }) {
			CommunicationBuffer buffer = CommunicationBuffer.getArrayInstance(10);
			buffer.loadByteArray(packet.getBytes(), 0, packet.length());
			crypt.filterOutgoing(session, buffer, true);
			wire.loadInputStream(buffer.getInputStream());
		}
		// Decrypting the joined buffer must find the boundary between the two packets; the plain
		// texts come out back to back with nothing between them.
		crypt.filterIncomming(session, wire);
		assertEquals("first packetsecond packet of 33 bytes, padded", IOUtil.readFullyString(wire.getInputStream(), "UTF-8"));
	}
}
