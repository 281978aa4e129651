/*
 * Re-encodes strings by turning each into bytes in one charset and reading those bytes back as
 * text in another. The constructor fixes a base, an incoming and an outgoing charset, each falling
 * back to Constant.FILE_ENCODING. It sets one flag per direction, and only when that direction's
 * name differs from the base ignoring case. When a flag is off, the matching method hands its
 * input back unchanged.
 */
package com.melrebex.broker.util;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.logging.CommonLogGW;

import java.io.UnsupportedEncodingException;

public final class CharsetConvertor {
	
	private CharsetConvertor() {
		baseCharset = Constant.FILE_ENCODING;
		incomingCharset = Constant.FILE_ENCODING;
		outgoingCharset = Constant.FILE_ENCODING;
		flagInConvert = flagOutConvert = false;
	}
	final String baseCharset, incomingCharset, outgoingCharset;
	final boolean flagInConvert, flagOutConvert;
	public CharsetConvertor(String baseCharset, String incomingCharset,
			String outgoingCharset) throws Exception {
		// A null or blank name takes the file encoding, and any other name is trimmed, so " UTF-8
		// " is stored as "UTF-8".
		this.baseCharset = StringUtils.isNull(baseCharset, true) ? Constant.FILE_ENCODING : baseCharset.trim();
		this.incomingCharset = StringUtils.isNull(incomingCharset, true) ? Constant.FILE_ENCODING : incomingCharset.trim();
		this.outgoingCharset = StringUtils.isNull(outgoingCharset, true) ? Constant.FILE_ENCODING : outgoingCharset.trim();
		// Case is ignored, so a base of "utf-8" and an incoming "UTF-8" leave incoming conversion
		// off.
		flagInConvert = this.baseCharset != null && this.incomingCharset != null && !this.baseCharset.equalsIgnoreCase(this.incomingCharset); 
		flagOutConvert = this.baseCharset != null && this.outgoingCharset != null && !this.baseCharset.equalsIgnoreCase(this.outgoingCharset);
		// touch the charsets so an unsupported name fails here
		if (flagInConvert) {
			"".getBytes(this.baseCharset);
			"".getBytes(this.incomingCharset);
		}
		if (flagOutConvert) {
			"".getBytes(this.baseCharset);
			"".getBytes(this.outgoingCharset);
		}
	}
	public final String getBaseCharset() {
		return baseCharset;
	}
	public final String getIncomingCharset() {
		return incomingCharset;
	}
	public final String getOutgoingCharset() {
		return outgoingCharset;
	}
	/**
	 * Outgoing direction: the bytes of src in the base charset are reread in the outgoing charset.
	 * A null src gives Constant.BLANK_STRING, and an unsupported charset is logged and src is
	 * returned as is.
	 */
	public final String getEncodeString(String src) {
		if (src == null) return Constant.BLANK_STRING;
		if (flagOutConvert) {
			try {
				return new String(src.getBytes(baseCharset), outgoingCharset);
			} catch (UnsupportedEncodingException e) {
				CommonLogGW.error("stmt.str.convert.fail", e);
				return src;
			}
		} else return src;
	}
	/**
	 * Incoming direction, the reverse of getEncodeString: the bytes in the incoming charset are
	 * reread in the base charset. A null src gives a new empty string.
	 */
	public final String getDecodeString(String src) {
		if (src == null) return new String();
		if (flagInConvert) {
			try {
				return new String(src.getBytes(incomingCharset), baseCharset);
			} catch (UnsupportedEncodingException e) {
				CommonLogGW.error("result.str.convert.fail", e);
				return src;
			}
		} else return src;
	}
	/**
	 * Built with the private constructor, so all three names are the file encoding and neither
	 * direction ever converts.
	 */
	public static final CharsetConvertor DEFAULT = new CharsetConvertor();
}
