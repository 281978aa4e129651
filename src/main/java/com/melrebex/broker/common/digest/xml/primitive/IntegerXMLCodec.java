/*
 * Decodes type "int", or its alias "integer", with Integer.parseInt; null gives 0, while empty or
 * non-numeric text throws NumberFormatException.
 */
package com.melrebex.broker.common.digest.xml.primitive;

/**
 * 整数値をエンコードデコードするXMLコーデッククラスです.<br><br>
 * 
 * 
 * 
 */
final public class IntegerXMLCodec extends AbstractSingleCodec {

	public IntegerXMLCodec() {
		super("int",
			new String[]{
				"integer"	
			},
			new Class[]{
				Integer.class,
				int.class
			}
		);
	}
	
	@Override
	final protected Object convertDecode(final String value) {
		return ((value == null) ? 0 : Integer.parseInt(value));
	}
	
}
