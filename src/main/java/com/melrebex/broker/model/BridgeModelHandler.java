/*
 * Keeps a bridge's endpoint names and node instances consistent and attaches the bridge to, or
 * detaches it from, both nodes. Activation binds the source end and then the target end before the
 * inherited activation. Deactivation unbinds both ends before the inherited deactivation. Changing
 * a name drops the cached instance, and a later read resolves it through getDefaultAttribute among
 * the parent package's children. Setting an instance copies that node's id into the name.
 */
package com.melrebex.broker.model;

public final class BridgeModelHandler extends ModelHandler<BridgeModel>{
	
	@Override
	public final void modelActivate(BridgeModel model) {
		
		bindSourceNode(model);
		bindTargetNode(model);
		//binding bridge
	
		super.modelActivate(model);
	}

	@Override
	public final void modelDeactivate(BridgeModel model) {
		
		unbindSourceNode(model);
		unbindTargetNode(model);
		
		super.modelDeactivate(model);
	}



	@Override
	public final void valueChanged(BridgeModel model, String key, int type, Object targetValue, Object targetOption, Object addValue, Object addOption){
		
		// A renamed end drops its stale instance, so the next lookup resolves the node by the new
		// name.
		if(BridgeModel.SOURCE_NODE_NAME.equals(key)){
			model.setAttribute(BridgeModel.SOURCE_NODE_INSTANCE, null);
		}
		
		if(BridgeModel.TARGET_NODE_NAME.equals(key)){
			model.setAttribute(BridgeModel.TARGET_NODE_INSTANCE, null);
		}
	
		// The null check means clearing an instance leaves the stored name untouched.
		if(BridgeModel.SOURCE_NODE_INSTANCE.equals(key) && targetValue != null){
			
			NodeModel targetNode = (NodeModel) targetValue;
			
			model.setAttribute(BridgeModel.SOURCE_NODE_NAME, targetNode.getId());
		}
		
		if(BridgeModel.TARGET_NODE_INSTANCE.equals(key) && targetValue != null){
			
			NodeModel targetNode = (NodeModel) targetValue;
			
			model.setAttribute(BridgeModel.TARGET_NODE_NAME, targetNode.getId());
		}
	
		super.valueChanged(model, key, type, targetValue, targetOption, addValue, addOption);
	}

	@Override
	public final Object getDefaultAttribute(BridgeModel model, String key) {

		// An instance is resolved by looking up the stored name among the children of
		// CHILD_PARENT, read as a PackageModel. A source name "n1" returns the child registered
		// under "n1".
		if(BridgeModel.SOURCE_NODE_INSTANCE.equals(key)){
			
			String sourceNodeId = model.getStringAttribute(BridgeModel.SOURCE_NODE_NAME);
			
			PackageModel packageModel = model.getTypedAttribute(ChildModel.CHILD_PARENT, PackageModel.class);
			
			return ContainerModelHandler.lookupChild(packageModel, sourceNodeId);
		
		}else if(BridgeModel.TARGET_NODE_INSTANCE.equals(key)){
		
			String targetNodeId = model.getStringAttribute(BridgeModel.TARGET_NODE_NAME);
			
			PackageModel packageModel = model.getTypedAttribute(ChildModel.CHILD_PARENT, PackageModel.class);
			
			return ContainerModelHandler.lookupChild(packageModel, targetNodeId);
		}

		return super.getDefaultAttribute(model, key);
	}
	
	/**
	 * The target flag selects the end: true uses TARGET_NODE_INSTANCE and false uses
	 * SOURCE_NODE_INSTANCE. The resolved node is then handed to NodeModelHandler together with the
	 * bridge.
	 */
	public final static void bindTransition(BridgeModel tran, boolean target){
		
		NodeModel node = target ? 
				tran.getTypedAttribute(BridgeModel.TARGET_NODE_INSTANCE, NodeModel.class)
			:
				tran.getTypedAttribute(BridgeModel.SOURCE_NODE_INSTANCE, NodeModel.class);
		
		//binding node
		NodeModelHandler.bindTransition(node, target, tran);
	}
	
	public final static void unbindTransition(BridgeModel tran, boolean target){
		
		NodeModel node = target ? 
				tran.getTypedAttribute(BridgeModel.TARGET_NODE_INSTANCE, NodeModel.class)
			:
				tran.getTypedAttribute(BridgeModel.SOURCE_NODE_INSTANCE, NodeModel.class);
		
		//unbinding node
		NodeModelHandler.unbindTransition(node, target, tran, true);
	}
	
	public final static void bindSourceNode(BridgeModel model){
		bindTransition(model, false);
	}
	
	public final static void unbindSourceNode(BridgeModel model){
		unbindTransition(model, false);
	}
	
	public final static void bindTargetNode(BridgeModel model){
		bindTransition(model, true);
	}
	
	public final static void unbindTargetNode(BridgeModel model){
		unbindTransition(model, true);
	}
}
