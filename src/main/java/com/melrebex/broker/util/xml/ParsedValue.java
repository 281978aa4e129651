/*
 * Common shape of parsed XML values: a node name, an optional text value, attributes and children,
 * with null rather than empty collections when absent, and a recursive text dump for diagnostics.
 */
package com.melrebex.broker.util.xml;

import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.Descripter;

import java.util.ArrayList;
import java.util.Map;

public abstract class ParsedValue{
	
	public static final int VALUE_LEAF = 0;
	public static final int VALUE_STRUCT = 1;

	/**
	 * Null when the element has no attributes.
	 */
	protected Map<String ,String> attrs = null;
	
	/**
	 * 内部の要素を配列として保存しておく
	 */
	protected ArrayList<ParsedValue> child = null;

	protected String nodeValue = null;

	public abstract String getNodeName();

	public abstract int getValueType();
	
	public final String getNodeValue() {
		return nodeValue;
	}
	
	public final ArrayList<ParsedValue> getChild(){
		return child;
	}

	/**
	 * Each child is printed after a seq# line with its index, recursing into its own toString with
	 * its own buffer. Any failure returns a message naming the throwable, and the buffer is handed
	 * back in finally after its text was taken.
	 */
	@Override
	public final String toString(){
		StringBuffer buffer = null;
		try{
			buffer = ResourceContext.getAppendable();
			buffer.append("node name:");
			buffer.append(getNodeName());
			buffer.append("\r\n");
			buffer.append("node value:");
			buffer.append(String.valueOf(getNodeValue()));
			buffer.append("\r\n");
			if(this.attrs != null){
				buffer.append("attr:");
				buffer.append(Descripter.makeDescription(this.attrs));
				buffer.append("\r\n");
			}
			if(this.child != null){
				if(this.child.size() > 0){
					ArrayList<ParsedValue> valueArray = this.child;
					int length = valueArray.size();
					ParsedValue value = null;
					buffer.append("child:");
					for(int i=0;i<length;i++){
						value = valueArray.get(i);
						buffer.append("seq#");
						buffer.append(String.valueOf(i));
						buffer.append("\r\n");
						buffer.append(value.toString());
						buffer.append("\r\n");
					}
				}
			}
			return buffer.toString();
		}catch(Throwable thw){
			return "node serialize fail:"+thw.toString();
		}finally{
			ResourceContext.recycleAppendable(buffer);
		}
	}
}
