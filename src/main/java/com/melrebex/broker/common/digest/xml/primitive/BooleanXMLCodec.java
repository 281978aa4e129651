/*
 * Decodes "true" in any letter case to Boolean.TRUE, and every other string, including null, to
 * false; encoding uses String.valueOf.
 */
package com.melrebex.broker.common.digest.xml.primitive;

/**
 * 真偽値をエンコードデコードするXMLコーデッククラスです.<br><br>
 * 
 * 
 * 
 */
final public class BooleanXMLCodec extends AbstractSingleCodec {

	public BooleanXMLCodec() {
		super("boolean",
			new Class[]{
				Boolean.class,
				boolean.class
			}
		);
	}
	
	@Override
	final protected Object convertDecode(final String value) {
		return ((value == null) ? Boolean.FALSE : value.equalsIgnoreCase("true"));
	}
	
}
