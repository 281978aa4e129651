/*
 * Turns a DOM node into a parsed value: elements become ParsedElement trees, other nodes become
 * trimmed text, and blank text yields null for callers to skip.
 */
package com.melrebex.broker.util.xml;

import com.melrebex.broker.util.StringUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class NodeConvertFactory {

	public static final ParsedValue convert(Node node){
		
		if(node instanceof Element){
			return new ParsedElement((Element)node);
		}else{
			String value = XMLUtil.getNodeToString(node);
			value = StringUtils.trim(value);
			if(value.length() == 0){
				return null;
			}else{
				return new ParsedString(value);
			}
		}
		
	}
	
}
