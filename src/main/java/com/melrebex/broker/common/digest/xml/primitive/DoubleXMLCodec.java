/*
 * Parses text with Double.parseDouble, so "1e3" decodes to 1000.0; null decodes to 0.0, and
 * unparsable text throws NumberFormatException.
 */
package com.melrebex.broker.common.digest.xml.primitive;

/**
 * ダブル数値をエンコードデコードするXMLコーデッククラスです.<br><br>
 * 
 * 
 * 
 */
final public class DoubleXMLCodec extends AbstractSingleCodec {

	public DoubleXMLCodec() {
		super("double",
			new Class[]{
				Double.class,
				double.class
			}
		);
	}
	
	@Override
	final protected Object convertDecode(final String value) {
		return ((value == null) ? 0D : Double.parseDouble(value));
	}
	
}
