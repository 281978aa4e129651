/*
 * Static registry that maps a class to the XMLConstructorDecoder for that class. regist keys each
 * decoder by its getType, so a later decoder for the same class replaces the earlier one. Lookups
 * use the object's exact runtime class.
 */
package com.melrebex.broker.common.digest.xml;

import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class XMLConstructorDecoderFactory {
	
	public static final String CONSTRUCTOR_NODE_NAME = "constructor";
	public static final String CONSTRUCTOR_ARG_NODE_NAME = "args";
	
	static final HashMap map = new HashMap();
	
	public static final void regist(XMLConstructorDecoder decoder) {
		
		CommonLogGW.debug(ResourceContext.getBundledMessage(
				"xml.constructor.decoder.regist", 
				new String[] {decoder.getType().getName(), decoder.toString()}));
		
		map.put(decoder.getType(), decoder);
	}
	
	public static final Element getTargetConstructElement(Document doc, Object obj) throws Throwable {
		
		// An unregistered class makes this method throw RuntimeException, while getDecoder returns
		// null for the same case.
		Object tmp = map.get(obj.getClass());
		if(tmp == null) {
			throw new RuntimeException("unregist object type:" + obj.getClass().getName());
		}else {
			XMLConstructorDecoder decoder = (XMLConstructorDecoder)tmp;
			return decoder.convert(doc, obj);
		}
	}
	
	public static final XMLConstructorDecoder getDecoder(Object obj) {
		return getDecoder(obj.getClass());
	}
	
	public static final XMLConstructorDecoder getDecoder(Class<?> cls) {
		Object tmp = map.get(cls);
		// A subclass without its own registration is not matched, because map.get compares classes
		// exactly.
		return (tmp == null) ?null :(XMLConstructorDecoder)tmp;
	}
}
