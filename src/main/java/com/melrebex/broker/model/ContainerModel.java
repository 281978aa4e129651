/*
 * Container whose children live in a map attribute keyed by id, with ChildModel values.
 */
package com.melrebex.broker.model;

public interface ContainerModel extends ComponentModel{
	
	@AttributeField(type = AttributeFieldType.MAP, component = ChildModel.class, descript = true)
	String CHILDREN = "children";
}
