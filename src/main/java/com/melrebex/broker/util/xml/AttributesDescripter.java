/*
 * Singleton describer for SAX attribute lists. Constructing the instance registers it with the
 * Descripter base, and each attribute becomes one indented line.
 */
package com.melrebex.broker.util.xml;

import com.melrebex.broker.util.Descripter;

import org.xml.sax.Attributes;

public final class AttributesDescripter
extends Descripter<Attributes>{

	private static final AttributesDescripter instance = new AttributesDescripter();
	
	public static final AttributesDescripter getInstance(){
		return instance;
	}
	
	private AttributesDescripter(){
		super(Attributes.class);
		registDescripter(this);
	}
	
	public void descriptInstance(
		StringBuffer buffer,
		int depth,
		Attributes instance
	){

		// For an attribute with qName id and value a1, the line holds [qName:id] and [value:a1]
		// among its other fields and ends in CRLF. Null parts print as null, and an empty list
		// appends nothing.
		int length = instance.getLength();
		String localName;
		String qName;
		String type;
		String URI;
		String value;
		for(int i=0;i<length;i++){
			localName = instance.getLocalName(i);
			qName = instance.getQName(i);
			type = instance.getType(i);
			URI = instance.getURI(i);
			value = instance.getValue(i);
			makeIndent(buffer , depth);
			buffer.append("sax attribute");
			buffer.append("[localName:");
			buffer.append(localName);
			buffer.append("][qName:");
			buffer.append(qName);
			buffer.append("][type:");
			buffer.append(type);
			buffer.append("][URI:");
			buffer.append(URI);
			buffer.append("][value:");
			buffer.append(value);
			buffer.append("]\r\n");
		}
	}
	
}
