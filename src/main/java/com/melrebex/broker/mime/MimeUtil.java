package com.melrebex.broker.mime;

import com.melrebex.broker.io.ExtendedByteArrayOutputStream;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.encode.BASE64EncodeOutputStream;
import com.melrebex.broker.util.encode.Base64Delegate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps file name suffixes to MIME types loaded from mime-types.properties when the class loads,
 * and writes MIME header lines as raw bytes to a stream.
 */
final public class MimeUtil {

	/**
	 * Holds the same values as map, as bytes in the platform default charset. Keys are the suffix
	 * exactly as written in the file, so lookups are case-sensitive.
	 */
	private static final HashMap<String, byte[]> prop = new HashMap<String, byte[]>();// 확장자,mime type
	private static final HashMap<String, String> map = new HashMap<String, String>();// 확장자,mime type

	static {
		InputStream in = null;
		// Any failure while loading is swallowed, so the tables may be empty or partly filled and
		// every lookup then falls back to application/octet-stream. A missing resource gives a
		// null stream, which loadMimeTypes ignores.
		try{
			in = MimeUtil.class.getResourceAsStream("mime-types.properties");
			loadMimeTypes(in);
		}catch(Throwable thw){

		}finally{
			ObjectFinalizer.close(in);
		}
	}
	/**
	 * load mime-types.properties file.
	 * @throws Throwable 
	 */
	final static void loadMimeTypes(InputStream in) throws Throwable {
		if(in == null){
			return;
		}
		BufferedReader reader = null;
		String line = null;
		int idx;
		int comma;
		try {
			reader = new BufferedReader(new InputStreamReader(in));
			while (reader.ready()) {
				line = reader.readLine();
				if (line == null) {
					continue;
				}
				// Line format is suffix=type[,more]. Lines without '=' or starting with it are
				// skipped, and a later duplicate suffix overwrites an earlier one.
				idx = line.indexOf("=");
				if (idx <= 0) {
					continue;
				}
				// Only the text up to the first comma after '=' is kept, so "htm=text/html,x" maps
				// htm to text/html.
				comma = line.indexOf(",", idx + 1);
				map.put(line.substring(0, idx), (comma > 0 ? line.substring(idx + 1, comma) : line.substring(idx + 1)));
				prop.put(line.substring(0, idx), (comma > 0 ? line.substring(idx + 1, comma) : line.substring(idx + 1)).getBytes());
			}
		} finally {
			ObjectFinalizer.close(reader);
		}
	}

	/**
	 * template의 file 확장자를 기준으로 mime-type을 생성한다.
	 * 
	 * @param fileName template file name
	 * @return mime-type String
	 */
	public static final String getContentTypeString(String fileName) {
		if (fileName == null) {
			return "application/octet-stream";
		}

		// The suffix is taken after the last dot, so "a.tar.gz" looks up "gz". A name ending in a
		// dot gives an empty suffix, which never matches because empty keys are skipped at load.
		int idx = fileName.lastIndexOf(".");
		if (idx < 0) {
			return "application/octet-stream";
		}
		String suffix = fileName.substring(idx + 1);
		String contentType = map.get(suffix);

		return contentType == null ? "application/octet-stream" : contentType;
	}
	/**
	 * template의 file 확장자를 기준으로 한 getContentTypeString()의 byte array 버전.
	 * @param fileName
	 * @return byte array for Content-Type
	 */
	public static final byte[] getContentTypeArray(String fileName) {
		if (fileName == null) {
			return Mime.MIME_TYPE_OCTET_STREAM_ARRAY;
		}

		int idx = fileName.lastIndexOf(".");
		if (idx < 0) {
			return Mime.MIME_TYPE_OCTET_STREAM_ARRAY;
		}
		String suffix = fileName.substring(idx + 1);
		// The returned array is the one held in the table, not a copy, so callers must not modify
		// it.
		byte[] contentTypeArray = prop.get(suffix);

		return contentTypeArray == null ? Mime.MIME_TYPE_OCTET_STREAM_ARRAY : contentTypeArray;
	}

	/**
	 * 36 is a multiple of 3, so every chunk except the last encodes to 48 base64 characters with
	 * no padding. With UTF-8, each encoded word is 60 characters, within the 75-character limit of
	 * RFC 2047.
	 */
	private static final int DEFAULT_HEADER_ENCODE_LENGTH = 36;
	private static final byte[] HEADER_ENCODE_START = "=?".getBytes();
	private static final byte[] HEADER_ENCODE_MIDDLE = "?B?".getBytes();
	private static final byte[] HEADER_ENCODE_END = "?=".getBytes();
	private static final Map<String, byte[]> charsetMap = new HashMap<String, byte[]>();

	/**
	 * source를 header charset으로 36 bytes 단위로 나누어 base64 encoding한다.<br/>
	 * 형식: =?charset?B?encoded?=
	 * 
	 * @param source source string
	 * @param headerCharset charset name
	 * @return base 64 inline encoded string
	 */
	public static final String getEncodedHeader(String source, String headerCharset) throws Exception {
		ExtendedByteArrayOutputStream out = null;
		try{
			// toString is taken before the finally block closes the buffer.
			out = ExtendedByteArrayOutputStream.getInstance();
			publishEncodedHeader(source, headerCharset, out);
			return out.toString();
		}finally{
			ObjectFinalizer.close(out);
		}
	}
	/**
	 * source를 header charset으로 36 bytes 단위로 나누어 base64 encoding하여 out에 쓴다.<br/>
	 * 형식: =?charset?B?encoded?=, 각 단위는 new line과 tab으로 구분된다.
	 * 
	 * @param source source string
	 * @param headerCharset charset name
	 * @param out OutputStream to publish
	 */
	public static final void publishEncodedHeader(String source, String headerCharset, OutputStream out) throws IOException {
		byte[] charsetBytes = null;
		// The charset-name cache is a plain HashMap shared by all callers, so every access holds
		// its lock. A null headerCharset fails here on getBytes.
		synchronized (charsetMap) {
			charsetBytes = charsetMap.get(headerCharset);
			if (charsetBytes == null) {
				charsetBytes = headerCharset.getBytes();
				charsetMap.put(headerCharset, charsetBytes);
			}
		}

		// An unknown charset name throws UnsupportedEncodingException, an IOException.
		byte[] sourceBytes = source.getBytes(headerCharset);
		int length = sourceBytes.length;
		// An empty source writes nothing at all. 80 bytes give the chunks 0-36, 36-72 and 72-80.
		for (int offset = 0; offset < length; offset += DEFAULT_HEADER_ENCODE_LENGTH) {
			// Every chunk after the first starts a folded continuation line: a newline, then a
			// tab.
			if (offset > 0) {
				out.write(Constant.NEW_LINE_BYTES);
				out.write('\t');
			}
			// write header encode start : =?
			out.write(HEADER_ENCODE_START);
			// write header charset : UTF-8
			out.write(charsetBytes);
			// write header encode middle code : ?B?
			out.write(HEADER_ENCODE_MIDDLE);
			// write encoded array
			Base64Delegate.encode(source.getBytes(headerCharset), offset, Math.min(length, offset + DEFAULT_HEADER_ENCODE_LENGTH), out);
			// write header encode end : ?=
			out.write(HEADER_ENCODE_END);
		}
	}
	/**
	 * generate Content-Type.<br/>
	 * <code>
	 * Content-Type: text/plain; charset="UTF-8"
	 * </code>
	 * @param contentType content type
	 * @param charsetArray charset to byte[]
	 * @param out OutputStream to publish
	 * @throws IOException error occurred on publishing
	 */
	public static final void appendTextBaseContentType(byte contentType, byte[] charsetArray, OutputStream out) throws IOException {
		// Codes are 0 plain, 1 html and 2 xml. An unknown code throws after the Content-Type name
		// has already been written to out.
		out.write(Mime.HEADER_CONTENT_TYPE);
		switch (contentType) {
			case 0: // plain text
				out.write(Mime.CONTENT_TYPE_TEXT_PLAIN_ARRAY);
				break;
			case 1: // html
				out.write(Mime.CONTENT_TYPE_TEXT_HTML_ARRAY);
				break;
			case 2: // xml
				out.write(Mime.CONTENT_TYPE_TEXT_XML_ARRAY);
				break;
			default:
				throw new RuntimeException(ResourceContext.getBundledMessage("unsupported.content.type", String.valueOf(contentType)));
		}
		out.write(Mime.HEADER_EXTENDED);
		out.write(Mime.HEADER_CHARSET);
		out.write(charsetArray);
		out.write('"');
		out.write(Constant.NEW_LINE_BYTES);
	}


	/**
	 * The media type comes from the suffix of name, and the name itself is written as encoded
	 * words.
	 */
	public static final void appendBinaryBaseContentType(String name, String charset, OutputStream out) throws IOException {
		out.write(Mime.HEADER_CONTENT_TYPE);
		out.write(getContentTypeArray(name));
		out.write(Mime.HEADER_EXTENDED);
		out.write(Mime.HEADER_NAME);
		publishEncodedHeader(name, charset, out);
		out.write('"');
		out.write(Constant.NEW_LINE_BYTES);
	}

	/**
	 * Code 1 writes an attachment disposition and 2 writes a Content-ID. Any other value,
	 * including -1, writes nothing and does not throw.
	 */
	public static final void appendBinaryDisposition(byte contentAttachType, String name, String charset, OutputStream out) throws IOException {
		switch (contentAttachType) {
			case 1: // attachment
				out.write(Mime.HEADER_DISPOSITION_ATTACHMENT_ARRAY);
				publishEncodedHeader(name, charset, out);
				out.write('"');
				out.write(Constant.NEW_LINE_BYTES);
				break;
			case 2: // content id
				out.write(Mime.HEADER_CONTENT_ID_ARRAY);
				out.write('<');
				publishEncodedHeader(name, charset, out);
				out.write('>');
				out.write(Constant.NEW_LINE_BYTES);
				break;
			default:
				break;
		}
	}

	public static final void appendContentTransferEncoding(byte encoding, OutputStream out) throws IOException {
		// An unknown encoding throws after the header name has already been written.
		out.write(Mime.HEADER_CONTENT_TRANSFER_ENCODING);
		switch (encoding) {
			case 0: // 8bit
				out.write(Mime.CONTENT_ENCODING_8BIT_ARRAY);
				break;
			case 1: // 7bit
				out.write(Mime.CONTENT_ENCODING_7BIT_ARRAY);
				break;
			case 2: // base64
				out.write(Mime.CONTENT_ENCODING_BASE64_ARRAY);
				break;
			case 3: // uuencode
				out.write(Mime.CONTENT_ENCODING_UUENCODE_ARRAY);
				break;
			case 4: // quoted-printable
				out.write(Mime.CONTENT_ENCODING_QP_ARRAY);
				break;
			default:
				throw new RuntimeException(ResourceContext.getBundledMessage("unsupported.content.encoding", String.valueOf(encoding)));
		}
		out.write(Constant.NEW_LINE_BYTES);
	}

	/**
	 * Only base64 wraps out, with 76 characters per line. Every other code returns out itself, so
	 * callers must not close the result unconditionally or they would close their own stream.
	 */
	public static final OutputStream getEncodeStream(byte encoding, OutputStream out) {
		switch (encoding) {
			case 0:
			case 1:
				return out;
			case 2: // base64, 76 characters per line
				return BASE64EncodeOutputStream.getInstance(out, 76);
			case 3:
			case 4:
				return out;
			default:
				throw new RuntimeException(ResourceContext.getBundledMessage("unsupported.content.encoding", String.valueOf(encoding)));
		}
	}
}
