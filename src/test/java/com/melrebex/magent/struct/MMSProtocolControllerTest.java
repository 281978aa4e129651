/*
 * Checks what the agent writes in its AES modes. contentsToStream writes a file content part, and
 * msgSendCrypt writes a whole message. Each output is split on CRLF, and the base64 lines are
 * joined and decrypted with the shared AES128 instance. The result is compared with the plaintext.
 */
package com.melrebex.magent.struct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrebex.broker.util.AES128;
import com.melrebex.broker.util.MapDelegateSelector;
import com.melrebex.broker.util.encode.BASE64EncodeOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** What the agent writes to the MMS gateway in its AES modes; the key is the one AESEncryption shares with the gateway. */
public class MMSProtocolControllerTest {

	static final AES128 AES = new AES128("<AES128-KEY-16B>");

	@Test
	public void textFileIsEncryptedInAesMode() throws Exception {
		File text = File.createTempFile("part", ".txt");
		try {
			Files.write(text.toPath(), "text of a file".getBytes());
			// Registers the TXT content type so the row's CONTENT_TYPE is recognized when the part
			// is built.
			MimeTypeConfig.getInstance().addHash("TXT", "0");
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("CONTENT_TYPE", "TXT");
			// CONTENT_NAME is the path the part's content is read from.
			row.put("CONTENT_NAME", text.getPath());
			row.put("CONTENT_SEQ", "1");
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			MMSProtocolController.contentsToStream(new MMSSendStruct.ContentInfo(MapDelegateSelector.getInstance(row)), stream,
					BASE64EncodeOutputStream.getInstance(stream, 200), true);
			// A blank line separates headers from body, so part[0] holds the headers and part[1]
			// the base64 body.
			String[] part = stream.toString().split("\r\n\r\n");
			assertTrue(part[0], part[0].contains("aes_base64"));
			// The CRLFs between base64 lines are removed before decrypting.
			assertEquals("text of a file", AES.decrypt(part[1].replace("\r\n", "")));
		} finally {
			Files.delete(text.toPath());
		}
	}

	@Test
	public void wholeMessageEncryptionCarriesTheSubject() throws Exception {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("TRAN_PR", "7");
		row.put("TRAN_PHONE", "01012345678");
		row.put("TRAN_CALLBACK", "0212345678");
		row.put("TRAN_SUBJECT", "greeting");
		row.put("TRAN_MSG", "hello");
		MMSSendStruct struct = new MMSSendStruct();
		struct.setMainInfo(MapDelegateSelector.getInstance(row));
		MMSProtocolController controller = MMSProtocolController.getInstance();
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// Canned reply the controller reads after sending, so msgSendCrypt completes without a
		// gateway; its KEY equals the row's TRAN_PR.
		controller.setStream(new ByteArrayInputStream("BEGIN ACK\r\nKEY:7\r\nCODE:1000\r\nEND\r\n".getBytes()), sent);
		controller.msgSendCrypt(struct, new HashMap<String, String>(), 0, 0L);
		// BEGIN MMSSEND, the length, then the encrypted message in base64 lines, then END
		String[] lines = sent.toString().split("\r\n");
		// copyOfRange's end index is exclusive, so lines.length - 1 leaves out the END line.
		String message = AES.decrypt(String.join("", Arrays.copyOfRange(lines, 2, lines.length - 1)));
		assertTrue(message, message.contains("SUBJECT:greeting\r\n"));
	}
}
