/*
 * Group node of the process tree that accepts any InformationNode as a child. It can be built from
 * an explicit id and name or from a selector row.
 */
package com.melrebex.broker.service.bpel.process;

import com.melrebex.broker.inf.InformationNode;
import com.melrebex.broker.util.ISelector;

public final class CommonGroupNode extends InformationNode<InformationNode, InformationNode> {

	private static final long serialVersionUID = 6317519338374240940L;

	public CommonGroupNode() {
		super();
	}
	
	protected final Class<InformationNode> getChildrenType() {
		return InformationNode.class;
	}
	
	public CommonGroupNode(CommonGroupNode parent, String id, String name) {
		super(parent,id,name);
	}
	
	public CommonGroupNode(CommonGroupNode parent, ISelector selector) {
		// The id and name are read from the row's NODE_ID and NODE_NAME parameters before the base
		// constructor links the node under its parent.
		super(parent, selector.getParameter("NODE_ID"), selector.getParameter("NODE_NAME"));
	}
	
}
