/*
 * Exercises the URL-addressed file context against a temporary directory. It writes through a
 * parsed file URL and reads the body back as text or into a stream. A path without a protocol and
 * a missing file must both be rejected. On overwrite, the replaced file must be kept beside the
 * new one. Each test removes what it created in a finally block.
 */
package com.melrebex.broker.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class UrlFileContextTest {

	@Test
	public void fileUrlIsWrittenAndRead() throws Exception {
		File dir = Files.createTempDirectory("url").toFile();
		File file = new File(dir, "a.txt");
		try {
			UrlFileContext context = UrlFileContext.getContext();
			UrlFile url = context.parseUrl("file://" + file.getAbsolutePath());
			try {
				assertEquals("a.txt", url.getName());
				// Non-ASCII text encoded as UTF-8 checks that the body is decoded with the charset
				// passed to getFileBody.
				url.setRemoteResource(new ByteArrayInputStream("안녕 file".getBytes(StandardCharsets.UTF_8)));
			} finally {
				// Closed before the reads below, so they run only after the write is finished.
				url.close();
			}
			assertEquals("안녕 file", context.getFileBody("file://" + file.getAbsolutePath(), "UTF-8"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			context.copyToStream("file:\\\\" + file.getAbsolutePath(), out);
			assertEquals("안녕 file", out.toString("UTF-8"));
			try {
				// A bare path with no protocol must raise a RuntimeException; fail runs only if it
				// does not.
				context.getFileBody(file.getAbsolutePath());
				fail();
			} catch (RuntimeException missingProtocol) {
			}
			try {
				context.getFileBody("file://" + dir.getAbsolutePath() + "/none.txt");
				fail();
			} catch (RuntimeException missingFile) {
			}
		} finally {
			file.delete();
			dir.delete();
		}
	}

	@Test
	public void overwriteKeepsTheOldFileBesideIt() throws Exception {
		File dir = Files.createTempDirectory("url").toFile();
		String url = "file://" + new File(dir, "a.txt").getAbsolutePath();
		try {
			UrlFileContext context = UrlFileContext.getContext();
			for (String body : new String[] { "first", "second" }) {
				UrlFile file = context.parseUrl(url);
				try {
					file.setRemoteResource(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
				} finally {
					file.close();
				}
			}
			assertEquals("second", context.getFileBody(url, "UTF-8"));
			// Any file in the directory other than a.txt counts as the kept copy; exactly one must
			// exist and it must hold the first body.
			File[] backup = dir.listFiles((d, name) -> !name.equals("a.txt"));
			assertEquals(1, backup.length);
			assertEquals("first", Files.readString(backup[0].toPath()));
		} finally {
			for (File f : dir.listFiles())
				f.delete();
			dir.delete();
		}
	}
}
