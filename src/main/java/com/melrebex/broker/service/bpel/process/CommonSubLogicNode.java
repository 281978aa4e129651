/*
 * Sub-logic entry placed under a CommonProcessNode. It holds one extra string attribute,
 * INVOKE_OPTION, and accepts any InformationNode as a child.
 */
package com.melrebex.broker.service.bpel.process;

import com.melrebex.broker.inf.InformationNode;
import com.melrebex.broker.util.ISelector;

public final class CommonSubLogicNode extends InformationNode<InformationNode, InformationNode> {

	private static final long serialVersionUID = 2979934598951862061L;

	public static final String INVOKE_OPTION = "INVOKE_OPTION";
	
	public CommonSubLogicNode() {
		super();
	}
	
	public CommonSubLogicNode(CommonProcessNode parent, String id, String name) {
		super(parent, id, name);
	}
	
	public CommonSubLogicNode(CommonProcessNode parent, ISelector selector) {
		super(parent, selector);
		// The base constructor reads the common fields from the row, then INVOKE_OPTION is copied
		// from the same row.
		setInvokeOption(selector.getParameter(INVOKE_OPTION));
	}
	
	protected final Class<InformationNode> getChildrenType() {
		return InformationNode.class;
	}
	
	public final String getInvokeOption() {
		return getStringAttr(INVOKE_OPTION);
	}
	
	public final void setInvokeOption(String invokeOption) {
		setStringAttr(INVOKE_OPTION, invokeOption);
	}
	
}
