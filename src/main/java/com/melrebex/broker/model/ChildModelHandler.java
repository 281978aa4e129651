/*
 * Ties a child's lifecycle to its container. Deactivation removes the child through
 * ContainerModelHandler.removeChild, which stores the child's position. Activation re-registers
 * the child at that stored position. Every attribute change is also announced on the container.
 */
package com.melrebex.broker.model;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;

public final class ChildModelHandler extends ModelHandler<ChildModel>{

	@Override
	public final void modelActivate(ChildModel model) {
		
		// The index comes from removeChild, so a child deactivated at position 2 is re-registered
		// at 2. A negative index is reported and activation stops there, without calling the
		// inherited activation.
		int index = model.getNumericAttribute(ChildModel.CHILD_CURRENT_INDEX).intValue();
		
		if(index < 0){
			ExceptionGW.filterMessage(
				131071,
				ResourceContext.getBundledMessage("activate.child.does.not.have.index", model.toString())
			);
			return;
		}
		
		ContainerModel container = model.getTypedAttribute(ChildModel.CHILD_PARENT, ContainerModel.class);
		
		ContainerModelHandler.registChildren(container, model, index);
		
		super.modelActivate(model);
	}

	@Override
	public final void modelDeactivate(ChildModel model) {
		
		ContainerModel container = model.getTypedAttribute(ChildModel.CHILD_PARENT, ContainerModel.class); 
		
		ContainerModelHandler.removeChild(container, model);

		super.modelDeactivate(model);
	}
	
	@Override
	public void valueChanged(ChildModel model, String key, int type, Object targetValue, Object targetOption, Object addValue, Object addOption){
		
		ContainerModel container = model.getTypedAttribute(ChildModel.CHILD_PARENT, ContainerModel.class);
		
		if(container != null){
			
			// Any change on a child fires a CHILDREN event with code 31 and no values on its
			// container.
			container.fireModelChanged(
				key,
				31,
				null,
				null,
				null,
				null
			);
			
			// When the model id changes with type 1, the container's map key for this child is
			// updated to the new id.
			if(ChildModel.MODEL_ID.equals(key) && type == 1){
        		ContainerModelHandler.checkChildRelation(container, model);
        	}
		}
		
		super.valueChanged(model, key, type, targetValue, targetOption, addValue, addOption);
	}
	
	public final static int getChildIndex(ChildModel model){
		
		return ContainerModelHandler.getChildrenIndex(
			model.getTypedAttribute(ChildModel.CHILD_PARENT, ContainerModel.class), 
			model
		);
	}

	/**
	 * Gives a one-based position, so a child at index 0 has sequence 1.
	 */
	public final static int getChildSequence(ChildModel model){
		
		return getChildIndex(model) + 1;
	}
}
