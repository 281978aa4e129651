/*
 * Falls back to the model id for both name and description, and offers static helpers that read
 * and write those two keys.
 */
package com.melrebex.broker.model;

public final class ComponentModelHandler extends ModelHandler<ComponentModel>{

	@Override
	public Object getDefaultAttribute(ComponentModel model, String key) {

		// A component with id "task1" and no stored name or description reports "task1" for both.
		if(ComponentModel.MODEL_NAME.equals(key) || ComponentModel.MODEL_DESC.equals(key)){
			
			return model.getId();
		}

		return super.getDefaultAttribute(model, key);
	}
	
	public final static String getName(ComponentModel model){
		return model.getStringAttribute(ComponentModel.MODEL_NAME);
	}
	
	public final static void setName(ComponentModel model, String name){
		model.setAttribute(ComponentModel.MODEL_NAME, name);
	}
	
	public final static String getDesc(ComponentModel model){
		return model.getStringAttribute(ComponentModel.MODEL_DESC);
	}
	
	public final static void setDesc(ComponentModel model, String desc){
		model.setAttribute(ComponentModel.MODEL_DESC, desc);
	}
}
