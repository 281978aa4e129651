/*
 * Writes a Map as one entry element per pair, each holding a key child and a value child, and
 * reads such children back into an ArrayMap. Encoding follows a SequenceMap's index order, or any
 * other map's entrySet order. Decoding also accepts looser forms, where the key comes from a key
 * attribute or from the child's own element name. Both directions register the map with
 * SerialCycleIndicator for the walk and release it in finally. Every key and value passes through
 * filterUnknownObject on the way out and through revertUnknownObject on the way back.
 */
package com.melrebex.broker.common.digest.xml.primitive;

import com.melrebex.broker.common.digest.xml.XMLDigestCodecFactory;
import com.melrebex.broker.common.digest.xml.XMLDigestFailException;
import com.melrebex.broker.common.digest.xml.XMLSerializerDelegator;
import com.melrebex.broker.io.SerialCycleIndicator;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.SequenceMap;
import com.melrebex.broker.util.xml.XMLUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * マップ配列構造をエンコードデコードするXMLコーデッククラスです.<br><br>
 * 
 * 
 * 
 */
final public class MapXMLDecoder extends AbstractStructCodec {
	
	public static final String TYPE_VALUE = "map";
	public static final String ENTRY_ELEMENT_NAME = "entry";
	public static final String KEY_ELEMENT_NAME = "key";
	public static final String VALUE_ELEMENT_NAME = "value";

	public MapXMLDecoder() {
		super(TYPE_VALUE,
			new String[] {"seq-map"},
			new Class[]{
				Map.class
			}
		);
	}
	
	@Override
	final protected boolean isMustConvert(final Node elm) {
		// Only the exact name "map", in any case, counts here, so an empty element tagged with the
		// alias "seq-map" decodes to null rather than to an empty map.
		return XMLUtil.getAttribute(elm, TYPE_INDEX, Constant.BLANK_STRING).equalsIgnoreCase(TYPE_VALUE);
	}
	
	@Override
	final protected void append(final Element root, final Object value) throws XMLDigestFailException {
		boolean isNew = false;
		try {
			isNew = SerialCycleIndicator.registIndicator(value);
			// SequenceMap is tested before Map so that its index order is kept; the return inside
			// try still runs the finally cleanup.
			if(value instanceof SequenceMap) {
				final SequenceMap<Object, Object> seqMap = (SequenceMap<Object, Object>)value;
				final int size = seqMap.size();
				for(int i = 0; i < size; i++) {
					final Object key = seqMap.getKeyByIndex(i);
					final Object subValue = seqMap.getValueByIndex(i);
					append(root, key, subValue);
				}
				return;
			}
			if(value instanceof Map) {
				final Map<Object, Object> seqMap = (Map<Object, Object>)value;
				Set<Map.Entry<Object, Object>> entrySet = seqMap.entrySet();
				final Iterator<Map.Entry<Object, Object>> iterator = entrySet.iterator();
				while(iterator.hasNext()) {
					final Map.Entry<Object, Object> entry = iterator.next();
					final Object key = entry.getKey();
					final Object subValue = entry.getValue();
					append(root, key, subValue);
				}
			}
		} finally {
			if(isNew) {
				SerialCycleIndicator.removeStruct(value);
			}else {
				SerialCycleIndicator.removeIndicator(value);
			}
		}
	}
	/**
	 * Builds <entry><key/><value/></entry> in the root's document and attaches it to root only
	 * after both children have been written.
	 */
	private final void append(final Element root, final Object key, final Object value) throws XMLDigestFailException {
		final Document doc = root.getOwnerDocument();
		final Element elmEntry = doc.createElement(ENTRY_ELEMENT_NAME);
		XMLSerializerDelegator.appendNamedElement(elmEntry, KEY_ELEMENT_NAME, SerialCycleIndicator.filterUnknownObject(key));
		XMLSerializerDelegator.appendNamedElement(elmEntry, VALUE_ELEMENT_NAME, SerialCycleIndicator.filterUnknownObject(value));
		root.appendChild(elmEntry);
	}
	
	@Override
	final protected Object convert(final List<Element> elementList) throws XMLDigestFailException {
		final ArrayMap<Object, Object> map = new ArrayMap<Object, Object>();
		final int size = elementList.size();
		boolean isNew = false;
		try {
			isNew = SerialCycleIndicator.registIndicator(map);
			for(int i = 0; i < size; i++) {
				final Element entry = elementList.get(i);
				// When an entry has no value child, the entry itself is decoded as the value, so a
				// child <port type="int" value="80"/> becomes key "port" mapped to 80.
				Element elmValue = XMLUtil.getFirstNamedElement(entry, VALUE_ELEMENT_NAME);
				final Object key = extractKeyObject(entry);
				if(elmValue == null) {
					elmValue = entry;
				}
				final Object value = XMLDigestCodecFactory.getFactory().decode(null, elmValue);
				// The result is always an ArrayMap, whatever kind of map was encoded.
				map.put(SerialCycleIndicator.revertUnknownObject(key), SerialCycleIndicator.revertUnknownObject(value));
			}
		} finally {
			if(isNew) {
				SerialCycleIndicator.removeStruct(map);
			}else {
				SerialCycleIndicator.removeIndicator(map);
			}
		}
		return map;
	}
	/**
	 * キーエレメントからキーオブジェクトを取得します. <br><br>
	 * 
	 * step1. 直下のキーエレメントをデコードします.<br> 
	 * step2. エントリ要素にキー名の属性が存在する場合は、それを使用します. <br>
	 * step3. 要素名をキー名として使用します. <br>
	 * 
	 * @param entry エントリ要素
	 * @return 取得したキーオブジェクト
	 * @throws XMLDigestFailException エレメントのデコードに失敗した場合
	 */
	private final static Object extractKeyObject(final Element entry) throws XMLDigestFailException {
		// A key child wins over a key attribute, which wins over the element name; <entry
		// key="k"><value .../></entry> yields the undecoded string "k" as the key.
		Element elmKey = XMLUtil.getFirstNamedElement(entry, KEY_ELEMENT_NAME);
		if(elmKey != null) {
			return XMLDigestCodecFactory.getFactory().decode(null, elmKey);
		}
		final String key = XMLUtil.getAttribute(entry, KEY_ELEMENT_NAME);
		if(key != null) {
			return key;
		}
		return entry.getNodeName();
	}

}
