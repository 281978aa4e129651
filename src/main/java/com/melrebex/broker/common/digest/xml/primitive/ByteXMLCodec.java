/*
 * Parses a byte with Byte.parseByte and maps null or empty text to 0; text outside -128..127 makes
 * parseByte throw NumberFormatException.
 */
package com.melrebex.broker.common.digest.xml.primitive;

/**
 * バイトをエンコードデコードするXMLコーデッククラスです.<br><br>
 * 
 * 
 * 
 */
final public class ByteXMLCodec extends AbstractSingleCodec {

	public ByteXMLCodec() {
		super("byte",
			new Class[]{
				Byte.class,
				byte.class
			}
		);
	}
	
	@Override
	final protected Object convertDecode(final String value) {
		return ((value == null || value.length() == 0) ? (byte) 0 : Byte.parseByte(value));
	}
	
}
