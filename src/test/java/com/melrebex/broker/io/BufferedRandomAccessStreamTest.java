/*
 * Tests BufferedRandomAccessStream: data kept in memory, data that spills into a temp file, crop
 * dropping bytes already read, pattern search across the spill point, and deletion of the temp
 * file on close.
 */
package com.melrebex.broker.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

public class BufferedRandomAccessStreamTest {

	private static final byte[] PATTERN = "\r\nEND".getBytes();

	@Test
	public void memoryCropDropsWhatWasRead() throws Exception {
		BufferedRandomAccessStream stream = BufferedRandomAccessStream.getInstance(10);
		try {
			stream.getOutputStream().write("hello world".getBytes());
			new DataInputStream(stream.getInputStream()).readFully(new byte[6]);
			// After "hello " (6 bytes) is read, crop leaves "world"; 11 bytes never needed a file,
			// so accessFile stays null.
			stream.crop();
			assertNull(stream.accessFile);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			stream.dump(out);
			assertEquals("world", out.toString());
		} finally {
			stream.close();
		}
	}

	@Test
	public void dataBeyondTheBufferSpillsToATempFileAndReadsBack() throws Exception {
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) ('a' + i % 26);
		// the pattern straddles the 1 KB memory buffer / file boundary (and findPattern's 1 KB chunk)
		System.arraycopy(PATTERN, 0, data, 1022, PATTERN.length);

		BufferedRandomAccessStream stream = BufferedRandomAccessStream.getInstance(10);
		File temp;
		try {
			OutputStream out = stream.getOutputStream();
			out.write(data, 0, 1500);
			// 1500 bytes are past the memory part, so a backing file now exists.
			assertNotNull(stream.accessFile);
			assertEquals(1022, stream.findPattern(0, PATTERN));
			// The only copy of the pattern starts at 1022, so a search from 1023 finds nothing.
			assertEquals(-1, stream.findPattern(1023, PATTERN));
			out.write(data, 1500, 1500);
			out.close();
			// The temp file sits in a private field, read by reflection so the test can check
			// later that close deletes it.
			Field file = BufferedRandomAccessStream.class.getDeclaredField("file");
			file.setAccessible(true);
			temp = ((RandomAccessStream) file.get(stream)).getStoreFile();
			assertTrue(temp.exists());

			DataInputStream in = new DataInputStream(stream.getInputStream());
			byte[] head = new byte[1000];
			in.readFully(head);
			assertArrayEquals(Arrays.copyOf(data, 1000), head);
			stream.crop();
			assertEquals(2000, stream.length());
			// Crop removed the 1000 read bytes, so length is 3000 - 1000 = 2000 and the pattern
			// moves from 1022 to 22.
			assertEquals(22, stream.findPattern(0, PATTERN));
			byte[] rest = new byte[2000];
			in.readFully(rest);
			assertArrayEquals(Arrays.copyOfRange(data, 1000, 3000), rest);
			// All 3000 bytes are consumed, so the next read is end of stream.
			assertEquals(-1, ((InputStream) in).read());
		} finally {
			stream.close();
		}
		assertFalse(temp.exists());
	}
}
