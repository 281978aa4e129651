/*
 * Attribute keys for the model the JSON parser fills: the callback name read before '(', the root
 * object map, and the parser context.
 */
package com.melrebex.broker.parser.json;

import com.melrebex.broker.util.model.ProxyAttribute;
import com.melrebex.broker.util.model.ProxyModel;

@Deprecated
public interface JSONModel extends ProxyModel {
	
	@ProxyAttribute
	public static final String CALLBACK_NAME = "callback-name";
	
	@ProxyAttribute(type=8)
	public static final String JSON_OBJECT = "json-object";
	
	@ProxyAttribute(type=8, serialize=false)
	public static final String JSON_LISTENER = "json-parser-listener";
	
	
}
