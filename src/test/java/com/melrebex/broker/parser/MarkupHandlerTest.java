/*
 * Feeds HTML text to DOMFilterHandler.stripHtmlDocument and inspects the DOM it returns. The
 * document element is a wrapper named html-dom that holds the parsed tags. The tests cover
 * attributes in double quotes, single quotes and no quotes, comments, nested text, and unclosed li
 * elements. They also cover script bodies that contain markup-like text.
 */
package com.melrebex.broker.parser;

import static org.junit.Assert.assertEquals;

import com.melrebex.broker.parser.html.DOMFilterHandler;

import java.io.StringReader;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings("deprecation")
public class MarkupHandlerTest {

	private static Element root(String html) {
		Document document = DOMFilterHandler.stripHtmlDocument(new StringReader(html));
		return document.getDocumentElement();
	}

	/**
	 * Returns the first descendant with the tag in document order, or null when there is none,
	 * which the callers would hit as a NullPointerException.
	 */
	private static Element first(Element parent, String tag) {
		return (Element) parent.getElementsByTagName(tag).item(0);
	}

	@Test
	public void pageKeepsElementsAttributesAndText() {
		Element root = root("<html><head><title>Hi</title></head>\n"
				+ "<body class=\"main\" id='b1' hidden><!-- note -->"
				+ "<h1>Title</h1><p>Hello <b>World</b>!</p></body></html>");
		assertEquals("html-dom", root.getTagName());
		Element html = first(root, "html");
		assertEquals("Hi", first(html, "title").getTextContent());
		Element body = first(html, "body");
		assertEquals("main", body.getAttribute("class"));
		assertEquals("b1", body.getAttribute("id"));
		// An attribute written without a value, such as hidden, is expected as an empty string.
		assertEquals("", body.getAttribute("hidden"));
		assertEquals("Title", first(body, "h1").getTextContent());
		Element p = first(body, "p");
		// getTextContent concatenates all descendant text, so the text of b appears inside the
		// text of p.
		assertEquals("Hello World!", p.getTextContent());
		assertEquals("World", first(p, "b").getTextContent());
		assertEquals(body, p.getParentNode());
	}

	@Test
	public void unclosedTagIsClosedByItsParent() {
		// The first li is never closed; the second li start and the closing ul must end the open
		// li elements, leaving span a child of div rather than of ul or li.
		Element root = root("<div><ul><li>one<li>two</ul><span>after</span></div>");
		Element div = first(root, "div");
		Element ul = first(div, "ul");
		assertEquals(2, ul.getElementsByTagName("li").getLength());
		assertEquals("onetwo", ul.getTextContent());
		Element span = first(div, "span");
		assertEquals(div, span.getParentNode());
		assertEquals("after", span.getTextContent());
	}

	@Test
	public void elementAfterScriptIsItsSibling() {
		Element root = root("<body><script>var x = 1;</script><p>after</p></body>");
		assertEquals(first(root, "body"), first(root, "p").getParentNode());
	}

	@Test
	public void scriptBodyIsKeptAsIs() {
		// Inside script, a < and a quoted end tag stay as text, and the script end tag is matched
		// even in upper case.
		Element root = root("<body><script>if (a < b) x = '</p>';</SCRIPT></body>");
		assertEquals("if (a < b) x = '</p>';", first(root, "script").getTextContent());
	}
}
