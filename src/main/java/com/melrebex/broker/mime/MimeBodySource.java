/*
 * Holds the settings every body source shares: content name, header charset and transfer encoding
 * name. At validation it turns the encoding name into its numeric code. Subclasses read
 * contentTransferEncoding, which keeps UNDEFINE until validateMimeBodySource has run.
 */
package com.melrebex.broker.mime;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.ArrayUtilities;

public abstract class MimeBodySource extends MimePublishable {
	public final String getContentTransferEncodingStr() {
		return this.contentTransferEncodingStr;
	}

	public final void setContentTransferEncodingStr(String contentTransferEncodingStr) {
		this.contentTransferEncodingStr = contentTransferEncodingStr;
	}

	public final String getName() {
		return this.name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getHeaderCharset() {
		return this.headerCharset;
	}

	public final void setHeaderCharset(String headerCharset) {
		this.headerCharset = headerCharset;
	}

	@ValidationMethod
	public final void validateMimeBodySource() {
		// Maps the name to its position in CONTENT_ENCODING_STR, so "quoted-printable" gives 4. A
		// name not in the list gives a negative result and is rejected below.
		this.contentTransferEncoding = (byte) ArrayUtilities.findArrayIndex(CONTENT_ENCODING_STR,
		        this.contentTransferEncodingStr, false);
		if (this.contentTransferEncoding < 0) {
			throw new RuntimeException(ResourceContext.getBundledMessage("unsupported.content.encoding",
			        this.contentTransferEncodingStr));
		}
	}

	@MemberField(elementName = "content-name", nullable = false)
	String name = null;
	@MemberField(elementName = "header-charset")
	String headerCharset = Mime.MIME_DEFAULT_HEADER_CHARSET;

	@MemberField(elementName = "content-transfer-encoding")
	String contentTransferEncodingStr = CONTENT_ENCODING_STR[CONTENT_ENCODING_8BIT];

	byte contentTransferEncoding = UNDEFINE;
}
