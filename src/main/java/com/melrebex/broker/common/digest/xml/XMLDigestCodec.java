/*
 * Base for codecs that write an object into a DOM element and read one back, plus a per-thread
 * stack of mapping objects used while digesting. assignDigestEnvMapping pushes onto a LinkedList
 * kept as a thread attribute, creating the list on the first push. removeDigestEnvMapping pops it
 * and requires that the popped entry be the very object passed in, so pushes and removes must pair
 * up in reverse order. getDigestEnvMapping returns the top entry and reports the EMPTY_MAPPING
 * sentinel as null. Subclasses supply write and read, and getPriority sets their order in
 * XMLDigestCodecFactory.
 */
package com.melrebex.broker.common.digest.xml;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ThreadAttribute;

import java.util.Comparator;
import java.util.LinkedList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class XMLDigestCodec {
	
	private static final String DIGEST_ENV_INDEX;
	private static final Object EMPTY_MAPPING;
	
	static {
		DIGEST_ENV_INDEX = XMLDigestCodec.class.getName().concat("env");
		ThreadAttribute.regist(DIGEST_ENV_INDEX, "thread.attribute.index.xml.digest.codec.env");
		
		// A private sentinel object lets "no mapping" be pushed and still be matched by identity
		// when it is removed.
		EMPTY_MAPPING = new Object();
	}
	
	public static final Object getDigestEnvMapping() {
		Object obj = ThreadAttribute.getAttribute(DIGEST_ENV_INDEX);
		if(obj == null) {
			return null;
		}else {
			LinkedList list = (LinkedList)obj;
			if(list.size() == 0) {
				return null;
			}else {
				Object mapping = list.getLast();
				// A top entry of EMPTY_MAPPING reads the same as having no stack at all.
				return (mapping == EMPTY_MAPPING) ?null :mapping;
			}
		}
	}
	
	/**
	 * マッピングなしの状態をスレッドのマッピングスタックに積む。
	 */
	public static final void assignNullDigestEnvMapping() {
		assignDigestEnvMapping(EMPTY_MAPPING);
	}
	
	public static final void removeNullDigestEnvMapping() {
		removeDigestEnvMapping(EMPTY_MAPPING);
	}
	
	public static final void assignDigestEnvMapping(Object mapping) {
		
		Object obj = ThreadAttribute.getAttribute(DIGEST_ENV_INDEX);
		
		LinkedList list = null;
		if(obj == null) {
			list = new LinkedList();
			ThreadAttribute.setAttribute(DIGEST_ENV_INDEX, list);
		} else {
			list = (LinkedList)obj;
		}
		
		list.addLast(mapping);
	}
	
	public static final void removeDigestEnvMapping(Object mapping) {
		
		Object obj = ThreadAttribute.getAttribute(DIGEST_ENV_INDEX);
		if(obj == null) {
			// A missing or empty stack is reported and left unchanged.
			ExceptionGW.filterMessage("mapping transaction not found");
			return;
		} else {
			LinkedList list = (LinkedList)obj;
			if(list.size() == 0) {
				ExceptionGW.filterMessage("mapping transaction is empty");
				return;
			}
			
			Object popup = list.removeLast();
			// Entries are compared by identity; on a mismatch the whole stack is dropped for this
			// thread before the error is reported, so later lookups on this thread return null.
			if(popup != mapping) {
				ThreadAttribute.removeAttribute(DIGEST_ENV_INDEX);
				ExceptionGW.filterMessage("mapping transaction crash");
				
				return;
			}
		}
	}
	
	public static final String TYPE_INDEX = "type";
	public static final String VALUE_INDEX = "value";
	public static final String CLASS_INDEX = "clazz";
	public static final String REFERENCE_INDEX = "ref";
	
	public static final Comparator<XMLDigestCodec> comparator = new Comparator<XMLDigestCodec>() {
		
		public final int compare(XMLDigestCodec s, XMLDigestCodec t) {
			// Higher priority sorts first: for s=5 and t=8 the result is 3, which places t before
			// s.
			return t.getPriority() - s.getPriority();
		}
	};
	
	public int getPriority() {
		return 5;
	}
	
	/**
	 * オブジェクトからエレメントへ分解する
	 * @param root
	 * @param obj
	 * @throws XMLDigestFailException
	 */
	public final boolean encode(Element root, Object obj) throws XMLDigestFailException {
		boolean bl = false;
		
		// A true result means this codec handled the object, and the factory then stops trying
		// further codecs.
		bl = write(root, obj);
		
		return bl;
	}
	
	/**
	 * Elementからオブジェクトへ再生する
	 * @param sequence
	 * @param elm
	 * @throws XMLDigestFailException
	 */
	public final Object decode(Object sequence, Node elm) throws XMLDigestFailException {
		Object obj = null;
		try {
			// A null result means this codec did not handle the node, and the factory moves on to
			// the next codec.
			obj = read(sequence, elm);
		}catch(XMLDigestFailException xgw) {
			throw xgw;
		}
		
		return obj;
	}
	
	protected abstract boolean write(Element root, Object obj) throws XMLDigestFailException;
	
	protected abstract Object read(Object sequence, Node node) throws XMLDigestFailException;
}
