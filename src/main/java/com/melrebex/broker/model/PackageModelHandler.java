/*
 * Static helpers over a package's children, which include both nodes and bridges. They count
 * bridges, collect the non-bridge children, resolve a bridge by name, and add or remove a bridge
 * together with its links to the nodes at each end. Registration adds the bridge as a child before
 * binding its nodes, and removal unbinds the nodes before dropping the child.
 */
package com.melrebex.broker.model;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.ArrayMap;

import java.util.List;

public final class PackageModelHandler extends ModelHandler<PackageModel> {

	public final static int getBridgeInstanceSize(PackageModel _pack) {
		ArrayMap<String, ChildModel> _child_map = ContainerModelHandler.extractChildrenMap(_pack);
		int _length = _child_map.size();
		ChildModel _child;
		int _cnt = 0;
		for(int _i = 0; _i < _length; _i++) {
			_child = _child_map.getValueByIndex(_i);
			if(_child instanceof BridgeModel) {
				_cnt++;
			}
		}		
		return _cnt;
	}
	
	/**
	 * Appends every non-bridge child to the caller's list without clearing the list first.
	 */
	public final static void extractChildNodeMap(PackageModel _pack, List<ChildModel> _list) {
		ArrayMap<String, ChildModel> _child_map = ContainerModelHandler.extractChildrenMap(_pack);
		int _length = _child_map.size();
		ChildModel _child;
		for(int _i = 0; _i < _length; _i++) {
			_child = _child_map.getValueByIndex(_i);
			if(!(_child instanceof BridgeModel)) {
				_list.add(_child);
			}
		}
	}

	/**
	 * Returns null both when no child has the name and when the child found is not a bridge; only
	 * the second case is also reported.
	 */
	public final static BridgeModel lookupTransition(PackageModel _parent, String _connection_name) {
		ChildModel _child = ContainerModelHandler.lookupChild(_parent, _connection_name);
		if(_child == null) {
			return null;
		}
		if(_child instanceof BridgeModel) {
			return (BridgeModel)_child;
		}
		ExceptionGW.filterMessage(
			131071, 
			ResourceContext.getBundledMessage(
				"transition.lookup.result.is.not.bridge.instance", 
				_child.getClass().getName()));
		return null;
	}
	
	public final static void registTransition(PackageModel _parent, BridgeModel _bridge) {
		// The package lock covers the child registration and both node bindings as one block.
		synchronized(_parent) {
			ContainerModelHandler.registChildren(_parent, _bridge);
			BridgeModelHandler.bindSourceNode(_bridge);
			BridgeModelHandler.bindTargetNode(_bridge);
		}
	}
	
	public final static void removeTransition(PackageModel _parent, BridgeModel _bridge) {
		BridgeModelHandler.unbindSourceNode(_bridge);
		BridgeModelHandler.unbindTargetNode(_bridge);
		ContainerModelHandler.removeChild(_parent, _bridge);
	}
}
