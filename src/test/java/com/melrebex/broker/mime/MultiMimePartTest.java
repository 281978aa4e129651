/*
 * Digests two MimePublishable parts from parts.xml, a text part and an attachment read from a temp
 * file, adds them to a MultiMimePart with boundary "b-1", renders it with a model, and takes the
 * result apart to check headers, base64 text and attachment bytes.
 */
package com.melrebex.broker.mime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrebex.broker.common.digest.xml.XMLDigestCodec;
import com.melrebex.broker.common.digest.xml.XMLSerializer;
import com.melrebex.broker.common.digest.xml.resource.XMLInputSourceContext;
import com.melrebex.broker.template.impl.DefaultTemplateProcessor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class MultiMimePartTest {

	/**
	 * Splits a part at its first blank line: headers before it, trimmed body after it (end + 4
	 * skips the four CR/LF chars).
	 */
	private static String[] split(String part) {
		int end = part.indexOf("\r\n\r\n");
		return new String[] { part.substring(0, end), part.substring(end + 4).trim() };
	}

	@Test
	public void textAndAttachmentDecodeBack() throws Exception {
		DefaultTemplateProcessor.load(null);
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++) {
			// i * 7 spreads the values and wraps past the byte range, so the check covers more
			// than ASCII bytes.
			data[i] = (byte) (i * 7);
		}
		File file = File.createTempFile("mime", ".png");
		MimePublishable[] parts;
		try {
			Files.write(file.toPath(), data);
			// Maps "attach" to the temp file's path for digesting; removed in finally so the
			// mapping does not outlive the digest.
			Map<String, String> env = Collections.singletonMap("attach", file.getAbsolutePath());
			XMLDigestCodec.assignDigestEnvMapping(env);
			try {
				parts = XMLSerializer.getSerializer().iterate(XMLInputSourceContext.create(getClass(), "parts.xml", false), MimePublishable.class);
			} finally {
				XMLDigestCodec.removeDigestEnvMapping(env);
			}
		} finally {
			// The file is gone before rendering, so the attachment bytes checked below must
			// already be held by the part.
			file.delete();
		}
		MultiMimePart multi = new MultiMimePart();
		multi.setBoundary("b-1");
		multi.validateMultiPartMimePart();
		multi.addParts(parts[0]);
		multi.addParts(parts[1]);

		Map<String, Object> map = Collections.<String, Object>singletonMap("name", "Kim");
		String mime = multi.toString(map, "US-ASCII");

		String[] head = split(mime);
		assertEquals("Content-Type: multipart/mixed;\r\n\tboundary=\"b-1\"", head[0]);
		// Splitting on "--b-1" gives the preamble, the text part, the attachment, and the "--" of
		// the closing delimiter: 4 pieces.
		String[] body = head[1].split("--b-1");
		assertEquals(4, body.length);
		assertEquals("--", body[3].trim());

		String[] text = split(body[1].trim());
		assertEquals("Content-Type: text/plain;\r\n\tcharset=\"UTF-8\"\r\nContent-Transfer-Encoding: base64", text[0]);
		// "Kim" comes from the model passed to toString, filled into the text template.
		assertEquals("Hello Kim, 안녕!", new String(Base64.getMimeDecoder().decode(text[1]), StandardCharsets.UTF_8));

		String[] attach = split(body[2].trim());
		// The attachment name is an encoded word, and the disposition is attachment.
		assertTrue(attach[0], attach[0].startsWith("Content-Type: image/png;\r\n\tname=\"=?UTF-8?B?cGhvdG8ucG5n?=\"\r\n"
				+ "Content-Transfer-Encoding: base64\r\nContent-Disposition: attachment;"));
		assertArrayEquals(data, Base64.getMimeDecoder().decode(attach[1]));
	}
}
