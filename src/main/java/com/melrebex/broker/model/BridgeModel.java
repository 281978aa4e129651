/*
 * Attribute keys for a link between two nodes. Each end is kept both as a serialized node name and
 * terminal number and as a live node instance that is never serialized.
 */
package com.melrebex.broker.model;

public interface BridgeModel extends ChildModel{
	
	@AttributeField(type = AttributeFieldType.STRING)
	String SOURCE_NODE_NAME = "source-node-name";
	
	/**
	 * Not written to XML; BridgeModelHandler rebuilds it from the source node name.
	 */
	@AttributeField(type = AttributeFieldType.OBJECT, serialize = false)
	String SOURCE_NODE_INSTANCE = "source-node-instance";
	
	@AttributeField(type = AttributeFieldType.NUMBER)
	String SOURCE_NODE_TERMINAL = "source-node-terminal";
	
	@AttributeField(type = AttributeFieldType.STRING)
	String TARGET_NODE_NAME = "target-node-name";
	
	@AttributeField(type = AttributeFieldType.OBJECT, serialize = false)
	String TARGET_NODE_INSTANCE = "target-node-instance";
	
	@AttributeField(type = AttributeFieldType.NUMBER)
	String TARGET_NODE_TERMINAL = "target-node-terminal";
}
