/*
 * Keys a child uses to reach its container and to remember its last position there; neither key is
 * serialized.
 */
package com.melrebex.broker.model;

public interface ChildModel extends ComponentModel{

	@AttributeField(type = AttributeFieldType.OBJECT, serialize = false)
	String CHILD_PARENT = "child-parent";
	
	@AttributeField(type = AttributeFieldType.OBJECT, serialize = false)
	String CHILD_CURRENT_INDEX = "CHILD_CURRENT_INDEX";
}
