/*
 * Builds a parsed tree from an element. Attributes are kept only when present, each child node is
 * converted with null results dropped, and a sole text child is folded into nodeValue.
 */
package com.melrebex.broker.util.xml;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class ParsedElement extends ParsedValue{

	final Element elm;
	
	public ParsedElement(Element elm){
		this.elm = elm;
		this.attrs = XMLUtil.getElementAttributes(this.elm);
		if(attrs.size() == 0){
			this.attrs = null;
		}
		Node child = this.elm.getFirstChild();
		while(child != null){
			try{
				ParsedValue parsed = null;
				parsed = NodeConvertFactory.convert(child);
				if(parsed==null){
					// continue still runs the finally block, so the sibling pointer advances.
					continue;
				}else{
					if(this.child==null){
						this.child = new ArrayList<ParsedValue>();
					}
					this.child.add(parsed);
				}
			}finally{
				// 次の兄弟ノードが取得できない場合は走査を終了する
				try{
					child = child.getNextSibling();
				}catch(Throwable thw){
					child = null;
					break;
				}
			}
		}

		// Example: <a>x</a> ends with nodeValue x and no child list.
		if(this.child != null){
			if(this.child.size() == 1){
				ParsedValue value = this.child.get(0);
				if(value.getValueType() == VALUE_LEAF){
					this.child = null;
					this.nodeValue = value.nodeValue;
				}
			}
		}
	}

	public int getValueType() {
		return VALUE_STRUCT;
	}
	
	public String getNodeName() {
		return elm.getTagName();
	}

}
