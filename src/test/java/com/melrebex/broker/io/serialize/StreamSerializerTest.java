/*
 * Round-trip tests for the broker's serialization: StreamSerializer record and load on nested
 * maps, LetterOfRequest serialize and deserialize, and plain Java serialization of a Credential.
 * Each test writes into a byte array and reads the same bytes back. It then compares the result
 * with the original. One test only opens and closes a RecycleObjectOutputStream.
 */
package com.melrebex.broker.io.serialize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrebex.broker.io.RecycleObjectOutputStream;
import com.melrebex.broker.kernel.Credential;
import com.melrebex.broker.util.param.LetterOfRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class StreamSerializerTest {

	@Test
	public void nestedValuesLoadBack() throws Exception {
		Map<String, Object> child = new LinkedHashMap<String, Object>();
		child.put("flag", Boolean.TRUE);
		// The null value must come back under its key, because map equality at the child check
		// also compares the key sets.
		child.put("none", null);
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("text", "안녕");
		// Six boxed number types; the list compares equal only if each element returns as its own
		// type, since Integer 1 never equals Long 1.
		map.put("numbers", Arrays.asList(1, 2L, 3.5, 4.5f, (short) 5, (byte) 6));
		map.put("date", new Date(1234567890123L));
		map.put("child", child);
		map.put("bytes", new byte[] { 1, 2, 3 });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamSerializer.record(out, map);
		Map<?, ?> read = (Map<?, ?>) StreamSerializer.load(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("안녕", read.get("text"));
		assertEquals(map.get("numbers"), read.get("numbers"));
		assertEquals(map.get("date"), read.get("date"));
		assertEquals(child, read.get("child"));
		// Arrays use identity for equals, so the bytes are compared element by element.
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) read.get("bytes"));
		// Five entries means nothing was dropped or added on the way back.
		assertEquals(5, read.size());
	}

	@Test
	public void requestKeepsItsTimeoutThroughTransport() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new LetterOfRequest("query/select", "body", 3000L).serialize(out);
		// The no-argument instance is empty until deserialize fills uri, request and timeout from
		// the stream.
		LetterOfRequest read = new LetterOfRequest();
		read.deserialize(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("query/select", read.getUri());
		assertEquals("body", read.getRequest());
		assertEquals(3000L, read.getTimeout());
	}

	@Test
	public void recycleObjectStreamsOpen() throws Exception {
		// Passes if construction and close complete without throwing.
		new RecycleObjectOutputStream().close();
	}

	@Test
	public void credentialReadBackIsFoundAsAHashKey() throws Exception {
		Credential credential = new Credential("kim");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
			oos.writeObject(credential);
		}
		Object read = new ObjectInputStream(new ByteArrayInputStream(out.toByteArray())).readObject();
		assertEquals(credential, read);
		// The set lookup goes through hashCode, so the deserialized copy must hash like the
		// original, not only compare equal.
		assertTrue(new HashSet<Object>(Arrays.asList(credential)).contains(read));
	}
}
