/*
 * Process node whose children are typed as CommonSubLogicNode. Its one added attribute is the
 * PROCESS_TYPE string. The selector constructor lets the base class read the common fields and
 * then copies PROCESS_TYPE from the row.
 */
package com.melrebex.broker.service.bpel.process;

import com.melrebex.broker.inf.InformationNode;
import com.melrebex.broker.util.ISelector;

public final class CommonProcessNode extends InformationNode<InformationNode, CommonSubLogicNode> {

	private static final long serialVersionUID = 1279736264871487427L;

	protected final Class<CommonSubLogicNode> getChildrenType() {
		// Given to the base class as the child type for this node, unlike the group and logic
		// nodes, which accept any InformationNode.
		return CommonSubLogicNode.class;
	}
	
	public static final String PROCESS_TYPE = "PROCESS_TYPE";
	
	public CommonProcessNode() {
		super();
	}
	
	public CommonProcessNode(CommonGroupNode parent, String id, String name) {
		super(parent, id, name);
	}	
	
	public CommonProcessNode(CommonGroupNode parent, ISelector selector) {
		super(parent, selector);
		setProcessType(selector.getParameter(PROCESS_TYPE));	
	}
	
	public final String getProcessType() {
		return getStringAttr(PROCESS_TYPE);
	}
	
	public final void setProcessType(String processType) {
		setStringAttr(PROCESS_TYPE, processType);
	}
}
