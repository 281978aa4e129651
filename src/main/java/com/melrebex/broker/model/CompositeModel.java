/*
 * Container that keeps its layout as a nested model under "composite-layout".
 */
package com.melrebex.broker.model;

public interface CompositeModel extends ContainerModel{
	
	@AttributeField(type = AttributeFieldType.MODEL)
	String LAYOUT = "composite-layout";
}
