/*
 * Base for MIME parts that can be published. publish writes the header, one line break, then the
 * body, and toString captures that output in a pooled buffer and decodes it with the given
 * charset. Validation turns the content type name into its code and caches the lengths of the
 * template brace markers. Two parts are equal when their partId values match.
 */
package com.melrebex.broker.mime;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.io.ExtendedByteArrayOutputStream;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.util.ArrayUtilities;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public abstract class MimePublishable implements Mime, Publishable {

	/**
	 * The string is built before the finally block runs, and the pooled buffer is closed even if
	 * publishing throws.
	 */
	public final String toString(Map<String, Object> transferObject, String charset) throws IOException {
		ExtendedByteArrayOutputStream buffer = null;

		try {
			buffer = ExtendedByteArrayOutputStream.getInstance();
			this.publish(transferObject, buffer);

			return buffer.toString(charset);
		} finally {
			ObjectFinalizer.close(buffer);
		}
	}

	@Override
	public final void publish(Map<String, Object> transferObject, OutputStream out) throws IOException {
		this.publishHeader(transferObject, out);
		// Separates header from body. When publishHeader ends its last line itself, this produces
		// the empty line between them.
		out.write(Constant.NEW_LINE_BYTES);
		this.publishBody(transferObject, out);
	}

	@Override
	public abstract void publishHeader(Map<String, Object> transferObject, OutputStream out) throws IOException;

	@Override
	public abstract void publishBody(Map<String, Object> transferObject, OutputStream out) throws IOException;

	@Override
	public boolean equals(Object object) {
		// Only partId is compared, so parts of different classes or content are equal when their
		// ids match.
		if (object instanceof MimePublishable) {
			if (((MimePublishable) object).getPartId() == this.partId) {
				return true;
			}
		}

		return false;
	}

	public final String getBraceEnd() {
		return this.braceEnd;
	}

	public final void setBraceEnd(String braceEnd) {
		this.braceEnd = braceEnd;
	}

	public final String getBraceStart() {
		return this.braceStart;
	}

	public final void setBraceStart(String braceStart) {
		this.braceStart = braceStart;
	}

	public final String getContentTypeStr() {
		return this.contentTypeStr;
	}

	public final void setContentTypeStr(String contentTypeStr) {
		this.contentTypeStr = contentTypeStr;
	}

	public final long getPartId() {
		return this.partId;
	}

	public final void setPartId(long partId) {
		this.partId = partId;
	}

	@ValidationMethod
	public final void validateMimePart() {
		// The lookup result is stored without a range check, unlike the encoding check in
		// MimeBodySource.
		this.contentType = (byte) ArrayUtilities.findArrayIndex(CONTENT_TYPE_BASE_STR, this.contentTypeStr, false);
		// braceStart and braceEnd must be non-null here or this throws NullPointerException.
		this.braceStartLength = this.braceStart.length();
		this.braceEndLength = this.braceEnd.length();
	}

	@MemberField(elementName = "part-id", nullable = false)
	long partId = System.currentTimeMillis();

	@MemberField(elementName = "content-type")
	String contentTypeStr = null;
	@MemberField(elementName = "brace-start", nullable = false)
	String braceStart = "{{";
	@MemberField(elementName = "brace-end", nullable = false)
	String braceEnd = "}}";

	// CONTENT_TYPE
	byte contentType = UNDEFINE;

	/**
	 * Stay -1 until validateMimePart caches the brace lengths.
	 */
	int braceStartLength = -1;
	int braceEndLength = -1;
}
