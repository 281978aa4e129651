/*
 * Parses an element whose text contains a newline and checks that XMLWriter.toString writes it
 * back as the same markup. The line break must be neither dropped nor escaped. Surrounding
 * whitespace is trimmed before the comparison.
 */
package com.melrebex.broker.util.xml;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLWriterTest {

	@Test
	public void textWrittenOutKeepsItsLineBreaks() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<query>SELECT NAME\nFROM ITEMS</query>")));
		assertEquals("<query>SELECT NAME\nFROM ITEMS</query>", XMLWriter.toString(doc.getDocumentElement()).trim());
	}
}
