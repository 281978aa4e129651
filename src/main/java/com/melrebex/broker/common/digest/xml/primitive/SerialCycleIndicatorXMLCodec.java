/*
 * Writes a SerialCycleIndicator under type "cycle-idc" as the text of its getDistance value. On
 * decode, it rebuilds an indicator by passing that raw text to the SerialCycleIndicator string
 * constructor.
 */
package com.melrebex.broker.common.digest.xml.primitive;

import com.melrebex.broker.io.SerialCycleIndicator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 循環参照インジケータをエンコードデコードするXMLコーデッククラスです.<br><br>
 * 
 * 
 * 
 */
final public class SerialCycleIndicatorXMLCodec extends AbstractSingleCodec {

	public SerialCycleIndicatorXMLCodec() {
		super("cycle-idc",
			new Class[]{
					SerialCycleIndicator.class
			}
		);
	}
	
	@Override
	final protected Node convertEncode(final Element elmRequest, final Object obj) {
		return super.convertEncode(elmRequest, String.valueOf(((SerialCycleIndicator)obj).getDistance()));
	}
	
	@Override
	final protected Object convertDecode(final String value) {
		return new SerialCycleIndicator(value);
	}
}
