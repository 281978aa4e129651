/*
 * Encodes and decodes AttrBaseModel objects as an element that carries type="attr" and the model's
 * class name, with one child element per attribute, named after its key. Writing walks the model's
 * attribute map by index and hands each value to XMLSerializerDelegator. Reading checks the
 * element and builds an instance of the recorded class. It then lets DigestUtil.setup run an
 * initializer that decodes every child element through the codec factory and stores the result
 * under the child's name. One shared instance is exposed through getCodec.
 */
package com.melrebex.broker.common.digest.xml.primitive;

import com.melrebex.broker.common.digest.DigestUtil;
import com.melrebex.broker.common.digest.xml.XMLDigestCodec;
import com.melrebex.broker.common.digest.xml.XMLDigestCodecFactory;
import com.melrebex.broker.common.digest.xml.XMLDigestFailException;
import com.melrebex.broker.common.digest.xml.XMLSerializerDelegator;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.AttrBaseModel;
import com.melrebex.broker.util.xml.XMLUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * {@link AttrBaseModel}をXML形式でエンコード、デコードするクラスです.<br><br>
 * 
 * 
 * 
 */
public final class AttributeBaseXMLCodec extends XMLDigestCodec {
	
	private static final String MODEL_INDEX = "attr";
	private static final AttributeBaseXMLCodec codec = new AttributeBaseXMLCodec();
	
	/**
	 * このクラスのインスタンスを取得します.<br><br>
	 * 
	 * @return このクラスのインスタンス
	 */
	public static AttributeBaseXMLCodec getCodec() {
		return codec;
	}
	
	private AttributeBaseXMLCodec() {}
	
	@Override
	final protected boolean write(final Element elm, final Object obj) throws XMLDigestFailException {
		// Objects that are not models are declined with false, and nothing is written to the
		// element.
		if((obj instanceof AttrBaseModel) == false) {
			return false;
		}
		final AttrBaseModel root = (AttrBaseModel)obj;
		try {
			//自身を定義
			elm.setAttribute("type", MODEL_INDEX);
			elm.setAttribute("clazz", root.getClass().getName());
			//属性たちを定義
			final ArrayMap<String, Object> attrMap = root.getAttributeMap();
			final int size = attrMap.size();
			for(int i = 0; i < size; i++) {
				final String key = attrMap.getKeyByIndex(i);
				final Object value = attrMap.getValueByIndex(i);
				// Null attribute values are skipped, so after a round trip those keys are absent
				// rather than mapped to null.
				if(value == null) {
					continue;
				}
				XMLSerializerDelegator.appendNamedElement(elm, key, value);
			}
			return true;
		} catch (Throwable e) {
			// Any failure, including unchecked ones, is rethrown as XMLDigestFailException code 3,
			// carrying the element's text as it stood when the failure happened.
			throw new XMLDigestFailException(3, e).setTargetBody(XMLUtil.getNodeToString(elm));
		}
	}
	
	@Override
	final protected Object read(final Object parent,final Node node) throws XMLDigestFailException {
		if(node.getNodeType() != Node.ELEMENT_NODE) {
			return null;
		}
		final Element elm = (Element)node;
		if(elm.hasAttribute("type") == false) {
			return null;
		}
		// The type check ignores case, so type="ATTR" is accepted as well.
		if(elm.getAttribute("type").equalsIgnoreCase(MODEL_INDEX) == false) {
			return null;
		}
		final Class clazz = XMLSerializerDelegator.extractClass(node);
		// Classes that are not AttrBaseModel subtypes are declined, which keeps the cast below
		// from failing.
		if(AttrBaseModel.class.isAssignableFrom(clazz) == false) {
			return null;
		}
		final Object initObject = XMLSerializerDelegator.createInializedObjectFromElement(clazz, elm);
		final AttrBaseModel attrModel = (AttrBaseModel)initObject;
		final XMLUtil.SubElementProcessor processor = new XMLUtil.SubElementProcessor() {
			@Override
			public void process(final Element elm) throws Throwable {
				final String key = elm.getNodeName();
				// Each child is decoded with the outer parent, and the child's element name
				// becomes the attribute key.
				final Object value = XMLDigestCodecFactory.getFactory().decode(parent, elm);
				attrModel.setAttribute(key, value);
			}
		};
		DigestUtil.setup(
				clazz,
				attrModel,
				parent,
				new DigestUtil.ObjectInitializer() {
					@Override
					public void initialize() throws Throwable {
						XMLUtil.processChildElement(elm, null, processor);
					}
				},
				true
			);
		return attrModel;
	}

}
