/*
 * Writes a byte array under type "binary" as hexadecimal text, converting it with NumberUtil
 * before the base text encoding. On decode, NumberUtil turns that text back into bytes.
 */
package com.melrebex.broker.common.digest.xml.primitive;

import com.melrebex.broker.util.NumberUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * バイト配列オブジェクトをエンコードデコードするXMLコーデッククラスです.<br><br>
 * 
 * 
 * 
 */
final public class ByteArrayXMLCodec extends AbstractSingleCodec {

	public ByteArrayXMLCodec() {
		super("binary",
			new Class[]{
				new byte[0].getClass()
			}
		);
	}
	
	@Override
	final protected Node convertEncode(final Element elmRequest, final Object obj) {
		final byte[] values = (byte[])obj;
		return super.convertEncode(elmRequest, NumberUtil.convertBytesToHex(values));
	}
	
	@Override
	final protected Object convertDecode(final String value) {
		return NumberUtil.getHexToByteArray(value);
	}
	
}
