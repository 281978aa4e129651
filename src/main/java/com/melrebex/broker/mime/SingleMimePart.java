/*
 * Publishes one MIME part by delegating the headers and the body to its MimeBodySource, then
 * adding a disposition header chosen by the configured attach type. The validation method must run
 * first so that contentAttachType holds an index found in CONTENT_DISPOSITION_STR.
 */
package com.melrebex.broker.mime;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.ArrayUtilities;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class SingleMimePart extends MimePublishable {

	public SingleMimePart() {
		super();
	}

	@Override
	public void publishHeader(Map<String, Object> map, OutputStream out) throws IOException {
		source.publishHeader(map, out);
		// appendBinaryDisposition writes an attachment or content id header only for types 1 and
		// 2; any other value, including the unvalidated -1, adds nothing.
		MimeUtil.appendBinaryDisposition(contentAttachType, source.getName(), source.getHeaderCharset(), out);
	}

	@Override
	public void publishBody(Map<String, Object> map, OutputStream out) throws IOException {
		source.publishBody(map, out);
	}

	byte contentAttachType = -1;

	//----------------------------------------------------------------------------------------------------------
	// below member fields are for template
	//----------------------------------------------------------------------------------------------------------

	public final String getContentAttachTypeStr() {
		return contentAttachTypeStr;
	}
	public final void setContentAttachTypeStr(String contentAttachTypeStr) {
		this.contentAttachTypeStr = contentAttachTypeStr;
	}

	public final MimeBodySource getSource() {
		return source;
	}
	public final void setSource(MimeBodySource source) {
		this.source = source;
	}

	@ValidationMethod
	private final void validateSinglePartMimePart() {
		// The position of contentAttachTypeStr within CONTENT_DISPOSITION_STR becomes the attach
		// type; a negative result means the string was not found, and it is rejected.
		contentAttachType = (byte) ArrayUtilities.findArrayIndex(CONTENT_DISPOSITION_STR, contentAttachTypeStr, false);
		if (contentAttachType < 0) {
			throw new RuntimeException(ResourceContext.getBundledMessage("unsupported.content.disposition", contentAttachTypeStr));
		}
	}

	@MemberField(elementName = "content-attach-type")
	String contentAttachTypeStr = "content";
	@MemberField(elementName = "body-source", nullable = false)
	MimeBodySource source = null;
}
