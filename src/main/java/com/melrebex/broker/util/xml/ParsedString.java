/*
 * Leaf value for text, whose node name is always CDATA and whose type is VALUE_LEAF.
 */
package com.melrebex.broker.util.xml;

public final class ParsedString
extends ParsedValue{

	public ParsedString(String nodeValue){
		this.nodeValue = nodeValue;
	}
	
	public String getNodeName() {
		return "CDATA";
	}
	
	public int getValueType(){
		return ParsedValue.VALUE_LEAF;
	}
	
}
