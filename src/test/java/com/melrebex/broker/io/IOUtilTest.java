/*
 * Checks that IOUtil.indexOf on a RandomAccessFile starts its search at the given position. It
 * returns the match's absolute offset in the file, or -1 when no full match follows.
 */
package com.melrebex.broker.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;

public class IOUtilTest {

	@Test
	public void searchFromAPositionGivesTheFileOffset() throws Exception {
		File file = File.createTempFile("index", ".txt");
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.write("END one END two".getBytes());
			assertEquals(0L, IOUtil.indexOf(raf, "END".getBytes(), 0));
			// In "END one END two" the second END begins at byte 8. A search from 3 reports 8, not
			// 5 counted from the start position.
			assertEquals(8L, IOUtil.indexOf(raf, "END".getBytes(), 3));
			// From byte 9 only "ND two" remains, so there is no whole match.
			assertEquals(-1L, IOUtil.indexOf(raf, "END".getBytes(), 9));
		} finally {
			Files.delete(file.toPath());
		}
	}
}
