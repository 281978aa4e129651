/*
 * Parses text with Float.parseFloat, so "2.5" decodes to 2.5f; null gives 0.0f, and unparsable
 * text throws NumberFormatException.
 */
package com.melrebex.broker.common.digest.xml.primitive;

/**
 * 浮動小数点数値をエンコードデコードするXMLコーデッククラスです.<br><br>
 * 
 * 
 * 
 */
final public class FloatXMLCodec extends AbstractSingleCodec {

	public FloatXMLCodec() {
		super("float",
				new Class[]{
					Float.class,
					float.class
				}
			);
	}
	
	@Override
	final protected Object convertDecode(final String value) {
		return ((value == null) ? 0F : Float.parseFloat(value));
	}
	
}
