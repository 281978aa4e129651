package com.melrebex.broker.util.xml;

import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.lang.Constant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * DOM helpers. Child lookups look at direct children only.
 */
public final class XMLUtil {

	public interface SubElementProcessor {
		void process(Element elm) throws Throwable;
	}

	/**
	 * Matches only a declaration at the start of the text, after optional whitespace, with the
	 * name in single or double quotes.
	 */
	private static final Pattern ENCODING_DECLARATION = Pattern.compile("^\\s*<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']+)[\"']");

	/**
	 * @return attribute value, null if the node has no such attribute
	 */
	public static final String getAttribute(Node node, String name) {
		final NamedNodeMap attrs = node.getAttributes();
		// getAttributes is null for nodes other than elements, which then count as having no such
		// attribute.
		final Node attr = attrs == null ? null : attrs.getNamedItem(name);
		return attr == null ? null : attr.getNodeValue();
	}

	public static final String getAttribute(Node node, String name, String defaultValue) {
		final String value = getAttribute(node, name);
		return value == null ? defaultValue : value;
	}

	public static final Map<String, String> getElementAttributes(Element elm) {
		final NamedNodeMap attrs = elm.getAttributes();
		final int length = attrs.getLength();
		// A HashMap, so the document's attribute order is not kept.
		final Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < length; i++) {
			final Node attr = attrs.item(i);
			map.put(attr.getNodeName(), attr.getNodeValue());
		}
		return map;
	}

	/**
	 * adds the child elements named name (all of them if name is null) to list.
	 * @return the first of them; with a null list, it only looks for that one
	 */
	public static final Element extractChildElement(Element elm, String name, List<Element> list) {
		Element first = null;
		for (Node child = elm.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Only direct element children count; text and comments are skipped, and names compare
			// against getNodeName, prefix included.
			if (child.getNodeType() != Node.ELEMENT_NODE || (name != null && !name.equals(child.getNodeName()))) {
				continue;
			}
			// With no list the first match is returned at once and the remaining children are not
			// scanned.
			if (list == null) {
				return (Element) child;
			}
			if (first == null) {
				first = (Element) child;
			}
			list.add((Element) child);
		}
		return first;
	}

	public static final Element extractChildElement(Element elm, List<Element> list) {
		return extractChildElement(elm, null, list);
	}

	/**
	 * ".body" names the element itself (the convention of RelationFieldEntryDepend, e.g. a map read from the element's own children).
	 */
	public static final Element getFirstNamedElement(Element elm, String name) {
		return ".body".equals(name) ? elm : extractChildElement(elm, name, null);
	}

	public static final Element[] getNamedChildElements(Element elm, String name) {
		final List<Element> list = new ArrayList<Element>();
		extractChildElement(elm, name, list);
		return list.toArray(new Element[list.size()]);
	}

	public static final void processChildElement(Element elm, String name, SubElementProcessor processor) throws Throwable {
		final List<Element> list = new ArrayList<Element>();
		extractChildElement(elm, name, list);
		for (Element child : list) {
			processor.process(child);
		}
	}

	public static final Element getTopElement(Document doc) {
		return doc.getDocumentElement();
	}

	public static final Element getFirstElementFromDocument(Document doc) {
		return getTopElement(doc);
	}

	/**
	 * @return the text and CDATA children of the element, null if it has none
	 */
	public static final String getElementValue(Element elm) {
		StringBuilder buffer = null;
		for (Node child = elm.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				buffer = (buffer == null) ? new StringBuilder() : buffer;
				buffer.append(child.getNodeValue());
			}
		}
		return buffer == null ? null : buffer.toString();
	}

	/**
	 * @return the whole text content (nested elements included)
	 */
	public static final String getStringValue(Element elm) {
		return elm.getTextContent();
	}

	public static final String getNodeToString(Node node) {
		return XMLWriter.toString(node);
	}

	public static final String getDocumentToString(Document doc, String encoding, boolean canonicalMode) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLWriter.serializeDocumentToStream(doc, out, encoding, canonicalMode);
		// Decoded with the same encoding the writer used for the bytes.
		return out.toString(encoding);
	}

	/**
	 * reads the whole stream as text in the encoding its XML declaration names (Constant.XML_ENCODING without one).
	 */
	public static final String readXmlBodyFromStream(InputStream in) {
		final byte[] body = IOUtil.readFullyBin(in);
		// Only the first 256 bytes are scanned for the declaration. ISO-8859-1 maps every byte to
		// one char, so any input decodes and an ASCII declaration reads correctly. With a
		// byte-order mark in front the pattern does not match, and the default encoding is used.
		final Matcher matcher = ENCODING_DECLARATION.matcher(new String(body, 0, Math.min(body.length, 256), StandardCharsets.ISO_8859_1));
		// Charset.forName throws for an unknown or malformed encoding name.
		return new String(body, Charset.forName(matcher.find() ? matcher.group(1) : Constant.XML_ENCODING));
	}
}
