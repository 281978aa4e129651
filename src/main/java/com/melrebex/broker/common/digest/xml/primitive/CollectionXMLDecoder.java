/*
 * Writes any Collection as one "elm" child element per item, in iteration order. Reads the
 * children of a list element back into a new ArrayList, whatever the original collection type was.
 * Both directions register the structure with SerialCycleIndicator for the duration of the walk
 * and undo that registration in finally.
 */
package com.melrebex.broker.common.digest.xml.primitive;

import com.melrebex.broker.common.digest.xml.XMLDigestCodecFactory;
import com.melrebex.broker.common.digest.xml.XMLDigestFailException;
import com.melrebex.broker.common.digest.xml.XMLSerializerDelegator;
import com.melrebex.broker.io.SerialCycleIndicator;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.util.xml.XMLUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * コレクションオブジェクトをエンコードデコードするXMLコーデッククラスです.<br><br>
 * 
 * 
 * 
 */
final public class CollectionXMLDecoder extends AbstractStructCodec {

	public CollectionXMLDecoder() {
		super("list",
			new Class[]{
				Collection.class
			}
		);
	}
	
	@Override
	final protected boolean isMustConvert(final Node elm) {
		// A missing type attribute reads as blank, which is not "list", so isMustConvert is false
		// for it.
		return XMLUtil.getAttribute(elm, TYPE_INDEX, Constant.BLANK_STRING).equalsIgnoreCase("list");
	}
	
	@Override
	final protected void append(final Element root, final Object value) throws XMLDigestFailException {
		Collection collection = (Collection)value;
		boolean isNew = false;
		try {
			isNew = SerialCycleIndicator.registIndicator(collection);
			final Iterator iterator = collection.iterator();
			while(iterator.hasNext()) {
				final Object loopValue = iterator.next();
				// Items pass through filterUnknownObject before being written; convert mirrors
				// this with revertUnknownObject.
				XMLSerializerDelegator.appendNamedElement(root, "elm", SerialCycleIndicator.filterUnknownObject(loopValue));
			}
		} finally {
			// Which cleanup runs depends on what registIndicator reported at entry, and the
			// finally keeps registration and release paired even when writing an item throws.
			if(isNew) {
				SerialCycleIndicator.removeStruct(collection);
			} else {
				SerialCycleIndicator.removeIndicator(collection);
			}
		}
	}
	
	@Override
	final protected Object convert(final List<Element> elementList) throws XMLDigestFailException {
		final int size = elementList.size();
		final ArrayList<Object> list = new ArrayList<Object>();
		boolean isNew = false;
		try {
			isNew = SerialCycleIndicator.registIndicator(elementList);
			for(int i = 0; i < size; i++) {
				final Element subElements = elementList.get(i);
				// Child element names are not checked: each child becomes one item, decoded with a
				// null parent.
				final Object digObj = XMLDigestCodecFactory.getFactory().decode(null, subElements);
				list.add(SerialCycleIndicator.revertUnknownObject(digObj));
			}
		} finally {
			if(isNew) {
				SerialCycleIndicator.removeStruct(elementList);
			} else {
				SerialCycleIndicator.removeIndicator(elementList);
			}
		}
		return list;
	}
	
}
