/*
 * Copies CommandData through StreamSerializer.record and load, and checks request fields, response
 * results and errors, and the four shared control messages.
 */
package com.melrebex.broker.middleware.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrebex.broker.io.serialize.StreamSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class CommandDataTest {

	/**
	 * A round trip in memory: record to bytes, then load from those bytes.
	 */
	private static CommandData copy(CommandData data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamSerializer.record(out, data);
		return (CommandData) StreamSerializer.load(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	public void requestAndResponseReadBack() throws Exception {
		CommandData request = CommandData.getInstance();
		request.setProcessId("p-1");
		request.setProcessContextName("users");
		request.setSource("ids", Arrays.asList(1L, 2L));
		request.setTemp("stream", "not sent");
		CommandData read = copy(request);
		assertEquals("p-1", read.getProcessId());
		// The type was never set, so a fresh instance reads back as a request.
		assertEquals(CommandData.MESSAGE_TYPE_REQUEST, read.getMessageType());
		assertEquals("users", read.getProcessContextName());
		assertEquals(Arrays.asList(1L, 2L), read.getSource("ids"));
		// The temp value does not come back, so temp data stays local and is not serialized.
		assertEquals(null, read.getTemp("stream"));

		CommandData response = CommandData.getInstance();
		response.setMessageType(CommandData.MESSAGE_TYPE_RESPONSE);
		response.setResult("count", 2);
		read = copy(response);
		// With no error set, the response reads back as a success.
		assertTrue(read.isSuccess());
		assertEquals(2, read.getResult("count"));

		response.setError(new IllegalStateException("no such user"));
		read = copy(response);
		assertFalse(read.isSuccess());
		// Once an error is set, success is false and the exception's message is carried across.
		assertEquals("no such user", read.getErrorMessage());
	}

	@Test
	public void controlMessagesReadBack() throws Exception {
		for (CommandData data : new CommandData[] { CommandData.PING_DATA, CommandData.COMMIT_DATA, CommandData.ROLLBACK_DATA,
				CommandData.BEGIN_TRAN_DATA }) {
			// Only the message type is compared for each shared control instance.
			assertEquals(data.getMessageType(), copy(data).getMessageType());
		}
	}
}
