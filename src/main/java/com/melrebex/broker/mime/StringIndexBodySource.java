/*
 * Turns a text template into a text MIME part. Validation splits the body at brace delimiters into
 * a chain of literal and key elements. publishHeader writes the text content type and the transfer
 * encoding, and publishBody writes each element's text, with keys looked up in the data map,
 * through an encoding stream. The chain is a circular doubly linked list around a sentinel header
 * entry, so validation must run before publishing to fill it and to set charsetArray.
 */
package com.melrebex.broker.mime;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ParentAssign;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.encode.EncodeStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class StringIndexBodySource extends MimeBodySource {

	byte[] charsetArray = null;
	public StringIndexBodySource() {
		// The sentinel carries no element and points to itself, so an empty chain is one where
		// header.next is header.
		header = new TemplateEntry(null, null, null);
		header.next = header;
		header.previous = header;
	}

	@Override
	public void publishHeader(Map<String, Object> map, OutputStream out) throws IOException {
		MimeUtil.appendTextBaseContentType(contentType, charsetArray, out);
		MimeUtil.appendContentTransferEncoding(contentTransferEncoding, out);
	}

	@Override
	public void publishBody(Map<String, Object> map, OutputStream out) throws IOException {
		OutputStream publish = null;
		TemplateEntry entry = null;
		try {
			publish = MimeUtil.getEncodeStream(contentTransferEncoding, out);
			for (entry = header.next; entry != header; entry = entry.next) {
				try {
					publish.write(entry.element.getResult(map).getBytes(this.charset));
				} catch (Throwable thw) {
					// A failing element is handed to ExceptionGW.filterThrowable, and the loop
					// moves on to the next element only if that call returns.
					ExceptionGW.filterThrowable("body.generate.error", thw);
				}
			}
		} finally {
			// For encodings other than base64, getEncodeStream returns out itself; only an
			// EncodeStream is closed here, so this method leaves a plain caller stream open.
			if (publish != null && publish instanceof EncodeStream) {
				publish.close();
			}
		}

	}

	@ParentAssign
	SingleMimePart parent = null;

	public final SingleMimePart getParent() {
		return parent;
	}
	public final void setParent(SingleMimePart parent) {
		this.parent = parent;
	}

	//----------------------------------------------------------------------------------------------------------
	// below member fields are for template
	//----------------------------------------------------------------------------------------------------------

	@ValidationMethod
	final public void validateStringIndexBodySource() {
		charsetArray = charset.getBytes();

		//create cache for mapping elements
		braceStartLength = braceStart.length();
		braceEndLength = braceEnd.length();

		//generate message element
		switch (contentTransferEncoding) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				int idx1 = 0;
				int idx2 = 0;
				int idx3 = 0;
				while (true) {
					// With start { and end }, the body "Hi {name}!" gives idx1 3 and adds "Hi ",
					// then idx2 8 and adds "{name}", sets idx3 to 9, finds no further start, and
					// the final add appends "!".
					idx1 = body.indexOf(braceStart, idx3);
					if (idx1 < 0) {
						break;
					}
					// When a brace starts exactly at idx3, this adds an empty literal, which
					// writes nothing.
					add(body.substring(idx3, idx1));
					idx2 = body.indexOf(braceEnd, idx1 + braceStartLength);
					if (idx2 < 0) {
						// unterminated brace: the rest is plain text from the brace start
						idx3 = idx1;
						break;
					}
					add(body.substring(idx1, idx2 + braceEndLength));
					idx3 = idx2 + braceEndLength;
				}
				add(body.substring(idx3));
				break;
			default:
				throw new RuntimeException(ResourceContext.getBundledMessage("unsupported.content.encoding", contentTransferEncodingStr));
		}
	}

	final TemplateEntry header;

	private void add(String src) {
		TemplateElement element = getEntry(src);
		// Inserting between the previous tail and the sentinel appends at the end of the chain,
		// which keeps body order.
		TemplateEntry newEntry = new TemplateEntry(element, header, header.previous);
		newEntry.previous.next = newEntry;
		newEntry.next.previous = newEntry;
	}

	final TemplateElement getEntry(String src) {
		if (src == null) {
			return new NormalElementEntry(Constant.BLANK_STRING);
		}
		// Only a segment that both starts and ends with the delimiters becomes a key entry, and
		// its key is the text between them.
		return (src.startsWith(braceStart) && src.endsWith(braceEnd)) ? new MappingElementEntry(src.substring(braceStartLength, src.length() - braceEndLength))
				: new NormalElementEntry(src);
	}

	@MemberField(elementName = "charset", nullable = false)
	String charset = null;

	public final String getCharset() {
		return charset;
	}
	public final void setCharset(String charset) {
		this.charset = charset;
	}

	public final String getBody() {
		return body;
	}
	public final void setBody(String body) {
		this.body = body;
	}

	@MemberField(type = 5, elementName = "content-body", nullable = false)
	private String body;

	static class TemplateEntry {
		TemplateElement element;
		TemplateEntry next;
		TemplateEntry previous;

		TemplateEntry(TemplateElement element, TemplateEntry next, TemplateEntry previous) {
			this.element = element;
			this.next = next;
			this.previous = previous;
		}
	}
	interface TemplateElement {
		boolean isNormal();

		String getResult(Map<String, Object> map);
	}
	static class NormalElementEntry implements TemplateElement {
		final String src;

		NormalElementEntry(String src) {
			this.src = src == null ? Constant.BLANK_STRING : src;
		}

		public boolean isNormal() {
			return true;
		}
		public String getResult(Map<String, Object> map) {
			return this.src;
		}
	}
	static class MappingElementEntry implements TemplateElement {
		final String key;

		MappingElementEntry(String key) {
			// An empty key, as from a brace pair with nothing inside, becomes null and always
			// yields an empty string.
			this.key = (key != null && key.length() >= 1) ? key : null;
		}

		public boolean isNormal() {
			return false;
		}
		public String getResult(Map<String, Object> map) {
			if (map == null || this.key == null) {
				return Constant.BLANK_STRING;
			}
			Object value = map.get(this.key);
			// A missing key or a null value yields an empty string; other values are written
			// through toString.
			return (value == null ? Constant.BLANK_STRING : value.toString());
		}
	}
}
