/*
 * Shared MIME header fragments and numeric codes for content types, transfer encodings and
 * dispositions. MimePublishable implements this interface, so its subclasses use the constants
 * unqualified. Each byte code equals the index of its name in the matching string array. A lookup
 * of a name therefore yields its code, and the code indexes back to the name. Every literal here
 * is ASCII, and the byte arrays come from String.getBytes in the platform default charset.
 */
package com.melrebex.broker.mime;

public interface Mime {
	// CONTENT_TYPE
	public static final byte[] BOUNDARY_APPENDER = "--".getBytes();

	public static final byte[] HEADER_CONTENT_TYPE = "Content-Type: ".getBytes();
	/**
	 * Ends a header parameter with ";" and folds the line with CRLF plus a tab, so the next
	 * parameter continues the same header.
	 */
	public static final byte[] HEADER_EXTENDED = ";\r\n\t".getBytes();
	/**
	 * These fragments open a quoted value; the writer must add the closing quote.
	 */
	public static final byte[] HEADER_NAME = "name=\"".getBytes();
	public static final byte[] HEADER_BOUNDARY = "boundary=\"".getBytes();
	public static final byte[] HEADER_CHARSET = "charset=\"".getBytes();
	public static final byte[] HEADER_CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding: ".getBytes();
	/**
	 * Includes the line fold and opens the filename quote, so the caller writes only the file name
	 * and the closing quote.
	 */
	public static final byte[] HEADER_DISPOSITION_ATTACHMENT_ARRAY = "Content-Disposition: attachment;\r\n\tfilename=\""
	        .getBytes();
	public static final byte[] HEADER_CONTENT_ID_ARRAY = "Content-ID: ".getBytes();

	/* MIME 본문머리 */
	public static final byte[] HEAD_FROM = "From: ".getBytes();
	public static final byte[] HEAD_TO = "To: ".getBytes();
	public static final byte[] HEAD_SUBJECT = "Subject: ".getBytes();

	public static final byte[] BRACE_OPEN = " <".getBytes();
	public static final byte[] BRACE_END = ">".getBytes();

	/**
	 * Marks a code that has not been resolved yet; code fields keep it until validation replaces
	 * it.
	 */
	public static final byte UNDEFINE = -1;
	/**
	 * The type codes 0 to 5 match positions in CONTENT_TYPE_BASE_STR. Its seventh entry, "binary",
	 * has no named code.
	 */
	public static final byte CONTENT_TYPE_TEXT_PLAIN = 0;
	public static final String CONTENT_TYPE_TEXT_PLAIN_STR = "text/plain";
	public static final byte[] CONTENT_TYPE_TEXT_PLAIN_ARRAY = CONTENT_TYPE_TEXT_PLAIN_STR.getBytes();
	public static final byte CONTENT_TYPE_TEXT_HTML = 1;
	public static final String CONTENT_TYPE_TEXT_HTML_STR = "text/html";
	public static final byte[] CONTENT_TYPE_TEXT_HTML_ARRAY = CONTENT_TYPE_TEXT_HTML_STR.getBytes();
	public static final byte CONTENT_TYPE_TEXT_XML = 2;
	public static final String CONTENT_TYPE_TEXT_XML_STR = "text/xml";
	public static final byte[] CONTENT_TYPE_TEXT_XML_ARRAY = CONTENT_TYPE_TEXT_XML_STR.getBytes();
	public static final byte CONTENT_TYPE_ALTERNATIVE = 3;
	public static final String CONTENT_TYPE_ALTERNATIVE_STR = "multipart/alternative";
	public static final byte[] CONTENT_TYPE_ALTERNATIVE_ARRAY = CONTENT_TYPE_ALTERNATIVE_STR.getBytes();
	public static final byte CONTENT_TYPE_MIXED = 4;
	public static final String CONTENT_TYPE_MIXED_STR = "multipart/mixed";
	public static final byte[] CONTENT_TYPE_MIXED_ARRAY = CONTENT_TYPE_MIXED_STR.getBytes();
	public static final byte CONTENT_TYPE_RELATED = 5;
	public static final String CONTENT_TYPE_RELATED_STR = "multipart/related";
	public static final byte[] CONTENT_TYPE_RELATED_ARRAY = CONTENT_TYPE_RELATED_STR.getBytes();
	
	/**
	 * Indexed by the type codes, so a lookup of "text/html" yields 1, which is
	 * CONTENT_TYPE_TEXT_HTML.
	 */
	public static final String[] CONTENT_TYPE_BASE_STR = {
		CONTENT_TYPE_TEXT_PLAIN_STR,
		CONTENT_TYPE_TEXT_HTML_STR,
		CONTENT_TYPE_TEXT_XML_STR,
		CONTENT_TYPE_ALTERNATIVE_STR,
		CONTENT_TYPE_MIXED_STR,
		CONTENT_TYPE_RELATED_STR,
		"binary"
	};
	
	/**
	 * These two values are not positions in CONTENT_TYPE_BASE_STR, so a name lookup never produces
	 * them.
	 */
	public static final byte CONTENT_TYPE_MULTI_PART_MIXED = 10;
	public static final byte CONTENT_TYPE_MULTI_PART_ALTERNATIVE = 11;

	// ENCODING
	public static final byte CONTENT_ENCODING_8BIT = 0;
	public static final String CONTENT_ENCODING_8BIT_STR = "8bit";
	public static final byte[] CONTENT_ENCODING_8BIT_ARRAY = CONTENT_ENCODING_8BIT_STR.getBytes();
	public static final byte CONTENT_ENCODING_7BIT = 1;
	public static final String CONTENT_ENCODING_7BIT_STR = "7bit";
	public static final byte[] CONTENT_ENCODING_7BIT_ARRAY = CONTENT_ENCODING_7BIT_STR.getBytes();
	public static final byte CONTENT_ENCODING_BASE64 = 2;
	public static final String CONTENT_ENCODING_BASE64_STR = "base64";
	public static final byte[] CONTENT_ENCODING_BASE64_ARRAY = CONTENT_ENCODING_BASE64_STR.getBytes();
	public static final byte CONTENT_ENCODING_UUENCODE = 3;
	public static final String CONTENT_ENCODING_UUENCODE_STR = "uuencode";
	public static final byte[] CONTENT_ENCODING_UUENCODE_ARRAY = CONTENT_ENCODING_UUENCODE_STR.getBytes();
	public static final byte CONTENT_ENCODING_QP = 4;
	public static final String CONTENT_ENCODING_QP_STR = "quoted-printable";
	public static final byte[] CONTENT_ENCODING_QP_ARRAY = CONTENT_ENCODING_QP_STR.getBytes();

	/**
	 * Indexed by the encoding codes. For example "base64" sits at position 2, matching
	 * CONTENT_ENCODING_BASE64, and position 0, "8bit", is the default in MimeBodySource.
	 */
	public static final String[] CONTENT_ENCODING_STR = {
		CONTENT_ENCODING_8BIT_STR,
		CONTENT_ENCODING_7BIT_STR,
		CONTENT_ENCODING_BASE64_STR,
		CONTENT_ENCODING_UUENCODE_STR,
		CONTENT_ENCODING_QP_STR
	};

	// CONTENT_DISPOSITION
	public static final byte CONTENT_DISPOSITION_CONTENT = 0;
	public static final String CONTENT_DISPOSITION_CONTENT_STR = "content";
	public static final byte CONTENT_DISPOSITION_ATTACHMENT = 1;
	public static final String CONTENT_DISPOSITION_ATTACHMENT_STR = "attachment";
	public static final byte CONTENT_DISPOSITION_RELATED = 2;
	public static final String CONTENT_DISPOSITION_RELATED_STR = "related";

	/**
	 * Indexed by the disposition codes 0 to 2 in the same order as the constants above.
	 */
	public static final String[] CONTENT_DISPOSITION_STR = { CONTENT_DISPOSITION_CONTENT_STR,
	        CONTENT_DISPOSITION_ATTACHMENT_STR, CONTENT_DISPOSITION_RELATED_STR };

	// BINARY INFORMATION
	public static final String MIME_TYPE_OCTET_STREAM_STR = "application/octet-stream";
	/**
	 * The generic media type for arbitrary binary data.
	 */
	public static final byte[] MIME_TYPE_OCTET_STREAM_ARRAY = MIME_TYPE_OCTET_STREAM_STR.getBytes();

	// FIXED MIME HEADER CHARSET
	public static final String MIME_DEFAULT_HEADER_CHARSET = "ks_c_5601-1987";
}
