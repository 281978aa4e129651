package com.melrebex.broker.util.encode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

public class BASE64EncodeOutputStreamTest {

	@Test
	public void linesOfTheLengthWithoutTrailingBreakAndFreshAfterReset() throws Exception {
		byte[] data = new byte[200];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BASE64EncodeOutputStream encode = BASE64EncodeOutputStream.getInstance(out, 76);

		encode.write(data);
		encode.flush();
		String text = out.toString("US-ASCII");
		// The -1 limit keeps a trailing empty string, so a line break at the end would show up as
		// a fifth element and fail the count.
		String[] lines = text.split("\r\n", -1);
		// 200 bytes encode to 67 groups of 4, so 268 characters: lines of 76, 76 and 76, then 40.
		assertEquals(4, lines.length);
		assertEquals(76, lines[0].length());
		assertEquals(76, lines[2].length());
		assertEquals(40, lines[3].length());
		assertArrayEquals(data, Base64.getMimeDecoder().decode(text));

		// exactly two full lines: still no line break at the end
		out.reset();
		encode.write(Arrays.copyOf(data, 114));
		encode.flush();
		// 114 bytes are 38 groups, so 152 characters: two full lines with one CRLF between them.
		assertEquals(76 + 2 + 76, out.size());

		// reset() pads what was written; the next write is a new encoding, as MMSProtocolController uses it per part
		out.reset();
		encode.write("ab".getBytes("US-ASCII"));
		encode.reset();
		encode.write("cd".getBytes("US-ASCII"));
		encode.close();
		assertEquals("YWI=Y2Q=", out.toString("US-ASCII"));
	}
}
