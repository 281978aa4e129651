/*
 * Base for codecs whose value fits in one string. Encoding runs on an element that
 * PrimitiveCodecSupport.encode has already tagged with its type, and appends the value's text as a
 * text node. Decoding reads the value attribute, or else the element text, and offers that raw
 * string to the ValueFinderContext. Only when the context yields null does the string go to the
 * subclass's convertDecode. Subclasses override convertEncode to change the text form, or to
 * return null so that no content is written.
 */
package com.melrebex.broker.common.digest.xml.primitive;

import com.melrebex.broker.common.digest.xml.XMLDigestFailException;
import com.melrebex.broker.util.convertor.ValueFinderContext;
import com.melrebex.broker.util.xml.XMLUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 単一の値を持つプリミティブオブジェクトの基底クラスです.<br><br>
 * 
 * 
 * 
 */
abstract public class AbstractSingleCodec extends PrimitiveCodecSupport {
	
	/**
	 * Reported as PRIMITIVE_TYPE_BY_CLASS, the analysis type for codecs chosen by concrete class.
	 */
	@Override
	protected int getType() {
		return PRIMITIVE_TYPE_BY_CLASS;
	}
	
	/**
	 * サポートするクラスを指定して、インスタンスを生成します.<br><br>
	 * 
	 * @param typeValue 型の値名
	 * @param typeArray サポートする型配列
	 */
	protected AbstractSingleCodec(final String typeValue, final Class[] typeArray) {
		super(typeValue, typeArray);
	}
	
	/**
	 * サポートするクラスを指定して、インスタンスを生成します.<br><br>
	 * 
	 * @param typeValue 型の値名
	 * @param typeAliase 型の値名エイリアスたち
	 * @param typeArray サポートする型配列
	 */
	protected AbstractSingleCodec(final String typeValue, final String[] typeAliase , final Class[] typeArray) {
		super(typeValue, typeAliase, typeArray);
	}
	
	@Override
	final protected void append(final Element root, final Object value) throws XMLDigestFailException {
		final Node node = convertEncode(root, value);
		// A null node from convertEncode means the type attribute alone carries the value, as with
		// NullXMLCodec, so nothing is appended.
		if(node == null) {
			return;
		}
		root.appendChild(node);
	}
	
	/**
	 * 値をエンコード用ノードオブジェクトに変換します. <br><br>
	 * 
	 * 値の文字列表現をテキストノードとして生成します. 
	 * 
	 * @param elmRequest 操作を行うエレメント
	 * @param obj 変換元となる値
	 * @return 新規に生成した値ノードオブジェクト
	 */
	protected Node convertEncode(final Element elmRequest, final Object obj) {
		return elmRequest.getOwnerDocument().createTextNode(String.valueOf(obj));
	}
	
	/**
	 * step1. エレメントの"value"属性が存在するならば、その値を使用します. <br>
	 * step2. "value"属性がなければ子のテキストコンテンツを使用します. 
	 */
	@Override
	final public Object decode(final Element root) throws XMLDigestFailException {
		// The attribute wins over the text: <n type="int" value="5">7</n> decodes from "5".
		String digestValue = XMLUtil.getAttribute(root, VALUE_INDEX);
		if(digestValue == null) {
			digestValue = XMLUtil.getElementValue(root);
		}
		final Object valueFinder = ValueFinderContext.getContext().extractValueFinder(digestValue, null);
		// A non-null result from the context replaces normal conversion entirely and is returned
		// as is, so the caller may get an object of a different type than this codec produces.
		if(valueFinder != null) {
			return valueFinder;
		}
		return convertDecode(digestValue);
	}
	
	/**
	 * 引数の値を変換してインスタンスを生成します. <br><br>
	 *
	 * 
	 * @param value 変換するテキストコンテンツおよび"value"属性の値
	 * @return 生成したインスタンス
	 */
	abstract protected Object convertDecode(final String value);
}
