/*
 * Handles null under type "nill". The master codec maps a null object to Void.class to reach this
 * codec; encoding writes no content because convertEncode returns null, and decoding returns
 * Constant.NULL whatever the text.
 */
package com.melrebex.broker.common.digest.xml.primitive;

import com.melrebex.broker.lang.Constant;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * nullをエンコードデコードするXMLコーデッククラスです.<br><br>
 * 
 * 
 * 
 */
final public class NullXMLCodec extends AbstractSingleCodec {

	public NullXMLCodec() {
		super("nill",
			new Class[]{
				Void.class
			}
		);
	}
	
	@Override
	final protected Object convertDecode(final String value) {
		return Constant.NULL;
	}
	
	@Override
	final protected Node convertEncode(final Element elmRequest, final Object obj) {
		return null;
	}
}
