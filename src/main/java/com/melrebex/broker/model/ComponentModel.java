/*
 * Adds free-text name and description keys to an attribute model.
 */
package com.melrebex.broker.model;

public interface ComponentModel extends AttributeModel{
	
	@AttributeField(type = AttributeFieldType.STRING)
	String MODEL_NAME = "model-name";
	
	@AttributeField(type = AttributeFieldType.STRING)
	String MODEL_DESC = "model-desc";
}
