/*
 * Base for converters that turn an object of one exact class into a DOM Element; convert rejects
 * any object whose runtime class differs from getType, including subclasses, before calling
 * getTargetElement.
 */
package com.melrebex.broker.common.digest.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class XMLConstructorDecoder {
	
	public Element convert(Document doc, Object obj) throws Throwable {
		
		Class type = getType();
		if(type.equals(obj.getClass())) {
			return getTargetElement(doc, obj);
		}else {
			throw new RuntimeException("uncomfortable type:" + type.getName() + "/" + obj.getClass().getName());
		}
	}
	
	protected abstract Class<?> getType();
	
	protected abstract Element getTargetElement(Document doc, Object obj) throws Throwable;
}
