/*
 * Holds a business id and the root node of a parameter tree, the delegator, as attributes of
 * AttrBaseModel. For the DELEGATOR key, getDefaultAttribute builds an empty composite node named
 * "ROOT" with kind KIND_SKIP that points back to this object. ParamConstants reads that
 * back-pointer to find the business id from any node in the tree.
 */
package com.melrebex.broker.service.bpel.param;

import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.util.AttrBaseModel;

/**
 * Parameter관리를 위한 최상위 구성 클래스<br>
 * 	delegator : ParamterNode<br>
 * 	businessId : 비즈니스 ID
 */
public final class ParameterRoot extends AttrBaseModel {

	private static final long serialVersionUID = -8057560862683462056L;
	
	public static final String DELEGATOR = "DELEGATOR";
	
	public static final String BUSINESS_ID = "BUSINESS_ID";
	
	public ParameterRoot() {
		this(Constant.BLANK_STRING);
	}
	
	/**
	 * @param businessId
	 */
	public ParameterRoot(String businessId) {
		this(businessId, false);
	}
	
	/**
	 * @param businessId
	 * @param delegator 사용되지 않음
	 */
	public ParameterRoot(String businessId, boolean delegator) {
		
		// The delegator flag is not read; only BUSINESS_ID is stored.
		this.setAttribute(BUSINESS_ID, businessId);
	}

	/**
	 * 빈 파라메터 트리를 구성
	 * 
	 */
	private final CommonParameterNode createEmptyDelegator() {

		String businessId = this.getStringAttribute(BUSINESS_ID);

		CommonParameterNode newNode = new CommonParameterNode(
				null,
				businessId,
				"ROOT");
		
		newNode.setParamType(ParamConstants.TYPE_STRUCT);
		
		newNode.setParamTypeName(ParamConstants.DATA_TYPE_STRUCT);
		
		newNode.setParamKind(ParamConstants.KIND_SKIP);
		
		// Back-reference that ParamConstants.getParameterRoot finds when it walks up from
		// descendants.
		newNode.setParameterRoot(this);
		
		return newNode;
	}

	/**
	 * @see com.melrebex.broker.util.AttrBaseModel#getDefaultAttribute(java.lang.String)
	 */
	public final Object getDefaultAttribute(final String key) {
		
		if(DELEGATOR.equals(key)) {
			// Each call builds a new node; nothing is cached here.
			return this.createEmptyDelegator();
		} 
		return super.getDefaultAttribute(key);
	}
	
	public final void clear() {
		CommonParameterNode delegator = this.getTypedAttribute(DELEGATOR, CommonParameterNode.class);

		// Resets the delegator's ID to "New" and drops its children, while the business id stays
		// the same.
		delegator.setStringAttr("ID", "New");

		delegator.clearChild();
	}
	
	/**
	 * @param node
	 */
	public final void merge(ParameterRoot node) {
		if(node == null) return;

		CommonParameterNode delegator = this.getTypedAttribute(DELEGATOR, CommonParameterNode.class);
		
		// Passes this delegator's children and the other root's delegator to
		// CommonParameterNode.merge; a null argument is ignored.
		CommonParameterNode.merge(delegator.getChildren(), node.getDelegator() );
	}
	
	/**
	 * @return
	 */
	public final String getBusinessId() {
		return this.getStringAttribute(BUSINESS_ID);
	}
	
	/**
	 * @return
	 */
	public final CommonParameterNode getDelegator() {
		return this.getTypedAttribute(DELEGATOR, CommonParameterNode.class);
	}

	protected void syncSerializeInfo() {

		super.syncSerializeInfo();

		CommonParameterNode delegator = this.getDelegator();
		
		// Runs after the superclass sync and sets the delegator's back-reference to this root
		// again.
		delegator.setParameterRoot(this);
	}

}
