/*
 * Base for codecs whose value is built from child elements. Decode gathers the element's direct
 * child elements into a list borrowed from ResourceContext and hands them to the subclass's
 * convert. It returns that list to the pool afterwards, even when convert throws. Subclasses
 * supply isMustConvert to say whether an element with no children still stands for an empty value.
 */
package com.melrebex.broker.common.digest.xml.primitive;

import com.melrebex.broker.common.digest.xml.XMLDigestFailException;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.xml.XMLUtil;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * プロパティ構造をもつプリミティブオブジェクトの基底クラスです.<br><br>
 * 
 * <pre>
 * &lt;anonimousNode
 * 	type="[型の値名]"
 * 	&gt;
 * 	...
 * &lt;/anonimousNode&gt;
 * </pre>
 * このクラスを継承したクラスは、このデータ構造に準拠します. <br><br>
 * 
 * 
 * 
 */
abstract public class AbstractStructCodec extends PrimitiveCodecSupport {

	/**
	 * サポートするクラスを指定して、インスタンスを生成します.<br><br>
	 * 
	 * @param typeValue 型の値名
	 * @param typeArray サポートする型配列
	 */
	protected AbstractStructCodec(final String typeValue, final Class[] typeArray) {
		super(typeValue, typeArray);
	}
	
	protected AbstractStructCodec(final String typeValue, final String[] typeAliase, final Class[] typeArray) {
		super(typeValue, typeAliase, typeArray);
	}
	
	@Override
	protected int getType() {
		return PRIMITIVE_TYPE_BY_INTERFACE;
	}
	
	/**
	 * 変換を行うかどうかの判定を行います.<br><br>
	 * とくに必要のない限りは、trueを返してください。
	 * 
	 * @param elm 変換対象
	 * @return true:変換する false:変換しない
	 */
	protected abstract boolean isMustConvert(final Node elm);
	
	/**
	 * デコードによって子の要素たちを統合します. <br><br>
	 * 
	 * @param childElementList 子要素たち
	 * @return デコード対象
	 * @throws XMLDigestFailException デコードに失敗した場合
	 */
	abstract protected Object convert(final List<Element> childElementList) throws XMLDigestFailException;
	
	@Override
	final public Object decode(final Element root) throws XMLDigestFailException {
		// Evaluated before the children are read; when there are zero children and this is false,
		// the result is null instead of an empty structure.
		final boolean isMustConvert = isMustConvert(root);
		List<Element> childElementList = null;
		try {
			childElementList = ResourceContext.getList();
			XMLUtil.extractChildElement(root, childElementList);
			final int size = childElementList.size();
			if(size == 0 && isMustConvert == false) {
				return null;
			}
			return convert(childElementList);
		} finally {
			// The list goes back to the pool once convert has returned, so convert must copy what
			// it needs rather than keep a reference to the list.
			ResourceContext.recycleList(childElementList);
		}
	}
}
