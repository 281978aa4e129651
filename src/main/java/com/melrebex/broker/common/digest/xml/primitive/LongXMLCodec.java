/*
 * Parses with Long.parseLong; the conditional widens the int literal 0, so a null input still
 * yields a Long, and non-numeric text throws NumberFormatException.
 */
package com.melrebex.broker.common.digest.xml.primitive;

/**
 * 長整数値をエンコードデコードするXMLコーデッククラスです.<br><br>
 * 
 * 
 * 
 */
final public class LongXMLCodec extends AbstractSingleCodec {

	public LongXMLCodec() {
		super("long",
			new Class[]{
				Long.class,
				long.class
			}
		);
	}
	
	@Override
	final protected Object convertDecode(final String value) {
		return ((value == null) ? 0 : Long.parseLong(value));
	}
	
}
