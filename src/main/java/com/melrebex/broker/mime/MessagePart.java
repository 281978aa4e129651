/*
 * Writes a message's From, To and Subject lines, filling each field from a template with values in
 * transferObject, then hands the rest of the header and the whole body to the wrapped part. With
 * headerEncodeFlag set, the from name, to name and subject go through
 * MimeUtil.publishEncodedHeader in headerEncodeCharset. Otherwise they are written raw after CR
 * and LF are removed. Email addresses are always stripped and wrapped as " <address>". A single
 * pooled StringBuffer from ResourceContext is reused for every field and returned in the finally
 * block.
 */
package com.melrebex.broker.mime;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.io.IOUtil;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.template.CommonTemplateUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class MessagePart extends MimePublishable {
	@Override
	public void publishHeader(Map<String, Object> transferObject, OutputStream out) throws IOException {
		StringBuffer buffer = null;
		String encodedText = null;

		try {
			// The buffer is borrowed for this call only and goes back to the pool in finally, even
			// when a write throws.
			buffer = ResourceContext.getAppendable();

			IOUtil.write(out, HEAD_FROM);
			// The same buffer is reused for each field, so it must be emptied before every
			// template fill or earlier text would leak into the next value.
			buffer.setLength(0);
			// Fills the from-name template using this part's braceStart and braceEnd markers, with
			// transferObject as the value source.
			CommonTemplateUtil.transferString(buffer, this.fromName, transferObject, this.braceStart, this.braceEnd,
			        false);
			encodedText = buffer.toString();

			if (this.headerEncodeFlag) {
				MimeUtil.publishEncodedHeader(encodedText, this.headerEncodeCharset, out);
			} else {
				// Removing line breaks keeps a value from ending the header line early and
				// starting a header line of its own.
				IOUtil.write(out, stripLineBreaks(encodedText), null);
			}

			buffer.setLength(0);
			CommonTemplateUtil.transferString(buffer, this.fromEmail, transferObject, this.braceStart, this.braceEnd,
			        false);
			encodedText = stripLineBreaks(buffer.toString());

			IOUtil.write(out, BRACE_OPEN);
			IOUtil.write(out, encodedText, null);
			IOUtil.write(out, BRACE_END);
			IOUtil.write(out, Constant.NEW_LINE_BYTES);

			IOUtil.write(out, HEAD_TO);
			buffer.setLength(0);
			CommonTemplateUtil.transferString(buffer, this.toName, transferObject, this.braceStart, this.braceEnd,
			        false);
			encodedText = buffer.toString();

			if (this.headerEncodeFlag) {
				MimeUtil.publishEncodedHeader(encodedText, this.headerEncodeCharset, out);
			} else {
				IOUtil.write(out, stripLineBreaks(encodedText), null);
			}

			buffer.setLength(0);
			CommonTemplateUtil.transferString(buffer, this.toEmail, transferObject, this.braceStart, this.braceEnd,
			        false);
			encodedText = stripLineBreaks(buffer.toString());

			IOUtil.write(out, BRACE_OPEN);
			IOUtil.write(out, encodedText, null);
			IOUtil.write(out, BRACE_END);
			IOUtil.write(out, Constant.NEW_LINE_BYTES);

			IOUtil.write(out, HEAD_SUBJECT);
			buffer.setLength(0);
			CommonTemplateUtil.transferString(buffer, this.subject, transferObject, this.braceStart, this.braceEnd,
			        false);
			encodedText = buffer.toString();

			if (this.headerEncodeFlag) {
				MimeUtil.publishEncodedHeader(encodedText, this.headerEncodeCharset, out);
			} else {
				IOUtil.write(out, stripLineBreaks(encodedText), null);
			}

			// Ends the Subject line. The part's own header lines follow, and
			// MimePublishable.publish adds the line break that comes before the body.
			IOUtil.write(out, Constant.NEW_LINE_BYTES);
			this.part.publishHeader(transferObject, out);
		} finally {
			ResourceContext.recycleAppendable(buffer);
		}
	}

	/**
	 * Drops every CR and LF, so "Hi\r\nBcc: x" becomes "HiBcc: x". A null text throws
	 * NullPointerException.
	 */
	private static String stripLineBreaks(String text) {
		return text.replace("\r", "").replace("\n", "");
	}

	@Override
	public void publishBody(Map<String, Object> transferObject, OutputStream out) throws IOException {
		// The body comes entirely from the wrapped part; MessagePart adds nothing to it.
		this.part.publishBody(transferObject, out);
	}

	public final String getFromName() {
		return this.fromName;
	}

	public final void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public final String getFromEmail() {
		return this.fromEmail;
	}

	public final void setFromEmail(String fromEmail) {
		this.fromEmail = fromEmail;
	}

	public final String getToName() {
		return this.toName;
	}

	public final void setToName(String toName) {
		this.toName = toName;
	}

	public final String getToEmail() {
		return this.toEmail;
	}

	public final void setToEmail(String toEmail) {
		this.toEmail = toEmail;
	}

	public final String getSubject() {
		return this.subject;
	}

	public final void setSubject(String subject) {
		this.subject = subject;
	}

	public final Publishable getPart() {
		return this.part;
	}

	public final void setPart(Publishable part) {
		this.part = part;
	}

	public final boolean isHeaderEncodeFlag() {
		return this.headerEncodeFlag;
	}

	public final void setHeaderEncodeFlag(boolean headerEncodeFlag) {
		this.headerEncodeFlag = headerEncodeFlag;
	}

	public final String getHeaderEncodeCharset() {
		return this.headerEncodeCharset;
	}

	public final void setHeaderEncodeCharset(String headerEncodeCharset) {
		this.headerEncodeCharset = headerEncodeCharset;
	}

	@MemberField(elementName = "from-name", nullable = false)
	String fromName = null;
	@MemberField(elementName = "from-email", nullable = false)
	String fromEmail = null;
	@MemberField(elementName = "to-name", nullable = false)
	String toName = null;
	@MemberField(elementName = "to-email", nullable = false)
	String toEmail = null;
	@MemberField(elementName = "subject", nullable = false)
	String subject = null;
	@MemberField(elementName = "mime-part", nullable = false)
	Publishable part = null;

	/**
	 * Defaults to true, so names and the subject are header-encoded unless the flag is turned off.
	 */
	@MemberField(elementName = "header-encode-flag")
	boolean headerEncodeFlag = true;
	@MemberField(elementName = "header-encode-charset")
	String headerEncodeCharset = Mime.MIME_DEFAULT_HEADER_CHARSET;
}
