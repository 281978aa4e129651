/*
 * Parses with Short.parseShort; null gives 0, and because the conditional's type is short, the
 * boxed result is a Short.
 */
package com.melrebex.broker.common.digest.xml.primitive;

/**
 * 短整数値をエンコードデコードするXMLコーデッククラスです.<br><br>
 * 
 * 
 * 
 */
final public class ShortXMLCodec extends AbstractSingleCodec {

	public ShortXMLCodec() {
		super("short",
			new Class[]{
					Short.class,
					short.class
			}
		);
	}
	
	@Override
	final protected Object convertDecode(final String value) {
		return ((value == null) ? 0 : Short.parseShort(value));
	}
	
}
