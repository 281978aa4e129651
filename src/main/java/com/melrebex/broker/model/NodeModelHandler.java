/*
 * Keeps a node's links to its bridges consistent. The node stores bridge ids in input and output
 * name lists, and getConnectionList resolves them through the parent package into a cached list of
 * BridgeModel instances; that list is rebuilt only after the side's modify flag is set.
 * valueChanged sets those flags when a name list changes, and the static bind and unbind methods
 * edit the name lists while stamping the bridge with the node's id. Deactivation saves the
 * resolved bridges in a backup list so activation can restore those same bridges, and inspection
 * checks the name-list counts against the node's connection policy.
 */
package com.melrebex.broker.model;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NodeModelHandler extends ModelHandler<NodeModel> {
	private static final boolean INNER_DEBUG = false;
	/**
	 * Reactivates whatever bridges the last modelDeactivate stored in the backup list, and only
	 * then activates the node through the base class.
	 */
	public final void modelActivate(NodeModel _model) {
		List<BridgeModel> _backup_list = _model.getListAttribute("DEACTIVATE_BRIDGE_BACKUP", true);
		for(BridgeModel _bm : _backup_list) {
			_bm.activate();
		}
		super.modelActivate(_model);
	}
	public final void modelDeactivate(NodeModel _model) {
		List<BridgeModel> _backup_list = _model.getListAttribute("DEACTIVATE_BRIDGE_BACKUP", true);
		// Clearing first keeps bridges from an earlier deactivation from being reactivated again;
		// input bridges are added before output ones, so they are also deactivated first.
		_backup_list.clear();
		_backup_list.addAll(getConnectionList(_model, true));
		_backup_list.addAll(getConnectionList(_model, false));
		for(BridgeModel _bm : _backup_list) {
			_bm.deactivate();
		}
		super.modelDeactivate(_model);
	}
	/**
	 * Realigns both bridge sides with the node id before the base class runs its own sync.
	 */
	public final void syncAttributeRelation(NodeModel _model) {
		syncBridgeModel(_model, true);
		syncBridgeModel(_model, false);
		super.syncAttributeRelation(_model);
	}
	/**
	 * For each resolved bridge on one side, makes the end that faces this node carry the node's
	 * current id: the target-node-name for an input bridge, the source-node-name for an output
	 * bridge. Names that already match are left untouched.
	 */
	private final void syncBridgeModel(NodeModel _model, boolean _input) {
		List<BridgeModel> _br_list = getConnectionList(_model, _input);
		int _inputlength = _br_list.size();
		String _tmp_name; 
		for(int _i = 0; _i < _inputlength; _i++) {
			BridgeModel _bm = _br_list.get(_i);
			_tmp_name = _input ? _bm.getStringAttribute("target-node-name") : _bm.getStringAttribute("source-node-name");
			if(!_tmp_name.equals(_model.getId())) {
				if(_input) {
					_bm.setAttribute("target-node-name", _model.getId());
				} else {
					_bm.setAttribute("source-node-name", _model.getId());
				}
			}
		}
	}
	/**
	 * Defaults are connection policy 0 (no connections allowed) and a new empty list on each call,
	 * so nodes never share a default list. The modify flags default to TRUE, so the first
	 * getConnectionList call builds the instance cache from the names.
	 */
	public final Object getDefaultAttribute(NodeModel _model, String _attr_name) {
		if("node-connect-policy".equals(_attr_name)) {
			return 0;
		}
		if("input-bridges".equals(_attr_name)) {
			return new ArrayList<String>();
		}
		if("output-bridges".equals(_attr_name)) {
			return new ArrayList<String>();
		}
		if("DEACTIVATE_BRIDGE_BACKUP".equals(_attr_name)) {
			return new ArrayList<BridgeModel>();
		}
		if("input-bridge-instances".equals(_attr_name)) {
			return new ArrayList<BridgeModel>();
		}
		if("output-bridge-instances".equals(_attr_name)) {
			return new ArrayList<BridgeModel>();
		}
		if("input-bridge-modify".equals(_attr_name)) {
			return Boolean.TRUE;
		}
		if("output-bridge-modify".equals(_attr_name)) {
			return Boolean.TRUE;
		}
		return super.getDefaultAttribute(_model, _attr_name);
	}
	public void modelCreate(NodeModel _model) {
		// The four list attributes are registered as fixed before the base creation step runs.
		_model.registFixedAttribute("input-bridges");
		_model.registFixedAttribute("output-bridges");
		_model.registFixedAttribute("input-bridge-instances");
		_model.registFixedAttribute("output-bridge-instances");
		super.modelCreate(_model);
	}
	public void valueChanged(NodeModel _model,
			String _attr_name,
			int _attr_type,
			Object _attr_data,
			Object _attr_filter,
			Object _new_data,
			Object _new_attr) {
		// A change to a name list marks that side stale, so the next getConnectionList rebuilds
		// its instance list.
		if("input-bridges".equals(_attr_name)) {
			_model.setAttribute("input-bridge-modify", true);
		}
		if("output-bridges".equals(_attr_name)) {
			_model.setAttribute("output-bridge-modify", true);
		}
		// A new non-null id is pushed into every bridge end that points at this node.
		if("model-id".equals(_attr_name) && _new_data != null) {
			syncAttributeRelation(_model);
		}
		super.valueChanged(_model, _attr_name, _attr_type, _attr_data, _attr_filter, _new_data, _new_attr);
	}
	/**
	 * Compares the number of bridge ids on each side (names, not resolved instances) with the
	 * policy. The allowed counts are: 0, none in and none out; 1, one in and one out; 2, one in
	 * and none out; 3, none in and one out; 4, at least one in and exactly one out; 5, exactly one
	 * in and at least one out. Example: policy 4 with 3 inputs and 1 output passes, but with 0
	 * inputs it fails.
	 */
	public void modelInspect(NodeModel _model) {
		int _inconn_length	= getInputConnections(_model).size();
		int _outconn_length	= getOutputConnections(_model).size();
		boolean _error 		= true;
		int _conn_policy	= getConnectionPolicy(_model);
		switch(_conn_policy) {
			case 0 : {
				if(_inconn_length == 0 && _outconn_length == 0) {
					_error = false;
				}
				break;
			}
			case 1 : {
				if(_inconn_length == 1 && _outconn_length == 1) {
					_error = false;
				}
				break;
			}
			case 2 : {
				if(_inconn_length == 1 && _outconn_length == 0) {
					_error = false;
				}
				break;
			}
			case 3 : {
				if(_inconn_length == 0 && _outconn_length == 1) {
					_error = false;
				}
				break;
			}
			case 4 : {
				if(_inconn_length > 0 && _outconn_length == 1) {
					_error = false;
				}
				break;
			}
			case 5 : {
				if(_inconn_length == 1 && _outconn_length > 0) {
					_error = false;
				}
				break;
			}
			default : {
				// An unknown policy gets its own event, and clearing _error keeps the count check
				// below from reporting it a second time.
				_error = false;
				ModelContext.fireInspectEvent(new ModelInspectEvent(
					_model, 
					131071, 
					ResourceContext.getBundledMessage(
						"invalid.node.connection.policy.type", 
						String.valueOf(_conn_policy)), 
					null));
			}
		}
		if(_error) {
			// The readable policy name comes from a reverse lookup of the numeric value in the
			// policy name map.
			String _policy_description = (String)NodeModel.CONNECTION_POLICY_NAME.getMap().getKey(new Long(_conn_policy));
			ModelContext.fireInspectEvent(new ModelInspectEvent(
				_model, 
				131071, 
				ResourceContext.getBundledMessage(
					"invalid.node.connection.count", 
					_policy_description,
					String.valueOf(_inconn_length),
					String.valueOf(_outconn_length)), 
				null));
		}
		super.modelInspect(_model);
	}
	public final static List<String> extractConnectionList(NodeModel _node, boolean _input) {
		return _node.getListAttribute(_input ? "input-bridges" : "output-bridges", true);
	}
	public final static void bindTransition(NodeModel _node, boolean _input, BridgeModel _tran) {
		bindTransition(_node, _input, _tran, false);
	}
	/**
	 * Under the node lock, the bridge is stamped with the node id before the duplicate check, so
	 * even a duplicate binding leaves the bridge pointing here. A repeated id returns quietly when
	 * _load is set and is otherwise reported as try.duplicate.regist. A new id is added to the
	 * name list, and only a non-load binding fires a model change.
	 */
	public final static void bindTransition(NodeModel _node, boolean _input, BridgeModel _tran, boolean _load) {
		synchronized(_node) {
			_tran.setAttribute(_input ? "target-node-name" : "source-node-name", _node.getId());
			String _tran_id = _tran.getId();
			if(_node.containListAttribute(_input ? "input-bridges" : "output-bridges", _tran_id)) {
				if(_load) {
					return;
				} else {
					ExceptionGW.filterMessage(
						131071, 
						ResourceContext.getBundledMessage(
							"try.duplicate.regist", 
							_node.toString(),
							_tran_id));
				}
				return;
			}
			_node.addListAttribute(_input ? "input-bridges" : "output-bridges", _tran_id, -1);
			if(!_load) {
				_node.fireModelChanged(_input ? "~source~bridge~modify~" : "~target~bridge~modify~");
			}
		}		
	}
	/**
	 * A non-null removal result means the id was bound. A null result means it was not, which is
	 * logged only when _warn is set.
	 */
	public final static void unbindTransition(NodeModel _node, boolean _input, BridgeModel _tran, boolean _warn) {
		String _tran_id = _tran.getId();
		Object _rem = _node.removeListAttribute(_input ? "input-bridges" : "output-bridges", _tran_id);
		if(_rem != null) {
			return;
		}
		if(_warn) {
			CommonLogGW.warn(ResourceContext.getBundledMessage("try.unbind.unregist.bridge", _node.toString(), _tran_id));
		}
	}
	public final static void bindInputTransition(NodeModel _node, BridgeModel _tran) {
		bindTransition(_node, true, _tran);
	}
	public final static void bindOutputTransition(NodeModel _node, BridgeModel _tran) {
		bindTransition(_node, false, _tran);
	}
	public final static void unbindOutputTransition(NodeModel _node, BridgeModel _tran) {
		unbindTransition(_node, false, _tran, true);
	}
	public final static void setParent(NodeModel _node, PackageModel _parent) {
		_node.setAttribute("child-parent", _parent);
	}
	public final static PackageModel getParent(NodeModel _node) {
		return (PackageModel)_node.getAttribute("child-parent"); 
	}
	public final static int getConnectionPolicy(NodeModel _node) {
		return _node.getNumericAttribute("node-connect-policy").intValue();
	}
	public final static void setConnectionPolicy(NodeModel _node, int _policy) {
		// Only values present in the policy name map are stored; any other value is reported and
		// not written.
		if(NodeModel.CONNECTION_POLICY_NAME.getMap().containsValue(_policy)) {
			_node.setAttribute("node-connect-policy", _policy);
		} else {
			ExceptionGW.filterMessage(
				131071, 
				ResourceContext.getBundledMessage(
					"attribute.value.invalid",
					"node-connect-policy",
					String.valueOf(_policy)));
		}
	}
	public final static List<String> getInputConnections(NodeModel _node) {
		return extractConnectionList(_node, true);
	}
	public final static List<String> getOutputConnections(NodeModel _node) {
		return extractConnectionList(_node, false);
	}
	/**
	 * Bridges are resolved by name in the parent package, so a node without a parent yields an
	 * empty list. The returned list is the node's cached instance list itself. It is rebuilt from
	 * the names only while the side's modify flag is set, and the flag is cleared afterwards. Any
	 * failure is logged and yields an empty list.
	 */
	public final static List<BridgeModel> getConnectionList(NodeModel _node, boolean _input) {
		PackageModel _parent = getParent(_node);
		if(_parent == null) {
			return Collections.EMPTY_LIST;
		}
		try {
			boolean _modified = _node.getBooleanAttribute(_input ? "input-bridge-modify" : "output-bridge-modify");
			List<BridgeModel> _list = _node.getCheckedListAttribute(_input ? "input-bridge-instances" : "output-bridge-instances", -1);
			if(_modified) {
				// Rebuilding under the node lock keeps it from interleaving with bindTransition,
				// which holds the same lock while it edits the name list.
				synchronized(_node) {
					_list.clear();
					List<String> _name_list = extractConnectionList(_node, _input);
					String _name;
					BridgeModel _bridge;
					int _length = _name_list.size();
					for(int _i = 0; _i < _length; _i++) {
						_name 	= _name_list.get(_i);
						_bridge = PackageModelHandler.lookupTransition(_parent, _name);
						if(_bridge == null) {
							// drop names whose bridge no longer exists in the parent package
							CommonLogGW.warn(ResourceContext.getBundledMessage(
								"cannot.find.bridge.model",
								_parent.toString(),
								_name));
							// Stepping _i and _length back keeps the loop on the element that
							// shifted into this slot. Example: with names [a, b, c] and b missing,
							// b is removed at _i 1, _i drops to 0 and then steps to 1, which now
							// holds c, and _length falls to 2.
							_name_list.remove(_i);
							_i--;
							_length--;
						} else {
							_list.add(_bridge);
						}
					}
					_node.setAttribute(_input ? "input-bridge-modify" : "output-bridge-modify", Boolean.FALSE);
					return _list;
				}
			}
			return _list;
		} catch(Throwable _thw) {
			CommonLogGW.error(
				ResourceContext.getBundledMessage(
					"extract.connection.instance.list.error",
					_node.toString(),
					String.valueOf(_input)), 
				_thw);
			return Collections.EMPTY_LIST;
		}
	}
}
