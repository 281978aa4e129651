/*
 * Defines a local directory repository from repository.xml, pointing it at a temporary directory
 * through the digester's environment mapping. It then writes, appends, reads and removes a file
 * through a resource node. The default template processor is loaded before the XML is read.
 */
package com.melrebex.broker.util.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrebex.broker.common.digest.xml.XMLDigestCodec;
import com.melrebex.broker.common.digest.xml.XMLSerializer;
import com.melrebex.broker.common.digest.xml.resource.XMLInputSourceContext;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.template.impl.DefaultTemplateProcessor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class LocalDirectoryRepositoryTest {

	private static ByteArrayInputStream text(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void nodesWriteReadAndRemoveFiles() throws Exception {
		DefaultTemplateProcessor.load(null);
		File dir = Files.createTempDirectory("repository").toFile();
		File file = new File(dir, "a.txt");
		try {
			Map<String, String> env = Collections.singletonMap("dir", dir.getAbsolutePath());
			// The mapping supplies dir to the XML being read and is removed in finally, so no
			// later load sees it.
			XMLDigestCodec.assignDigestEnvMapping(env);
			try {
				XMLSerializer.getSerializer().iterate(XMLInputSourceContext.create(getClass(), "repository.xml", false));
			} finally {
				XMLDigestCodec.removeDigestEnvMapping(env);
			}
			IRepository repository = RepositoryContext.getContext().lookup("repository-test");

			IResourceNode node = repository.lookup("a.txt");
			node.updateFromStream(text("hello"));
			node.appendFromStream(text(" 세계"));
			// The node is closed before the file is read back directly from disk.
			node.close();
			assertEquals("hello 세계", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

			node = repository.lookup("a.txt");
			try {
				// Length is counted in bytes: hello and the space take 6, and the two Korean
				// characters take 3 bytes each in UTF-8, for 12 in all.
				assertEquals(12, node.getLength());
				assertEquals("hello 세계", IOUtil.readFullyString(node.getInputStream(), "UTF-8"));
			} finally {
				node.close();
			}
			// Removing the node deletes only its file; the directory stays.
			repository.remove("a.txt");
			assertFalse(file.exists());
			assertTrue(dir.exists());
		} finally {
			file.delete();
			dir.delete();
		}
	}
}
