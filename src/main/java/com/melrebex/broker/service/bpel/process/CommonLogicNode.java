/*
 * A single logic step of a process, stored as named attributes on an InformationNode. The selector
 * constructor copies each column of a row into an attribute through the typed setters. The command
 * attributes are kept twice: as a live map and as its serialized string under
 * COMMAND_SERIAL_ATTRIBUTE, and both setCommandAttribute overloads update the pair together.
 * Numeric settings are parsed from strings when set, and the getters supply defaults when they are
 * absent. A non-serialized map holds values for the invocation currently in progress.
 */
package com.melrebex.broker.service.bpel.process;

import com.melrebex.broker.inf.InformationNode;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.service.bpel.param.ParameterRoot;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.NumberUtil;
import com.melrebex.broker.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public final class CommonLogicNode extends InformationNode {

	private static final long serialVersionUID = 6351204307999387756L;

	protected Class getChildrenType() {
		return InformationNode.class;
	}
	
	public static final String GROUP_ID = "GROUP_ID";
	public static final String SYSTEM_ID = "SYSTEM_ID";
	public static final String COMMAND_TYPE = "COMMAND_TYPE";
	public static final String COMMAND = "COMMAND";
	public static final String COMMAND_DESC = "COMMAND_DESC";
	public static final String TRANSACTION = "LOCAL_TRANSACTION";
	public static final String SKIP_ON_ERROR = "CONTINUE_ON_ERROR";
	public static final String TRANSACTION_TIMEOUT = "TRANSACTION_TIMEOUT";
	public static final String INVOKE_THRESHOLD = "INVOKE_THRESHOLD";
	public static final String INVOKE_THRESHOLD_MESSAGE = "INVOKE_THRESHOLD_MESSAGE";
	public static final String INVOKE_THRESHOLD_DELAY = "INVOKE_THRESHOLD_DELAY"; 
	public static final String COMMAND_ATTRIBUTE = "COMMAND_ATTRIBUTE";
	public static final String COMMAND_SERIAL_ATTRIBUTE = "COMMAND_SERIAL_ATTRIBUTE";
	public static final String PARAMETER_ROOT = "PARAMETER_ROOT";

	// 현재 invocation 상태 유지용. 직렬화 대상 아님.
	transient Map<String, Object> currentInvokeSample = null;
	
	public CommonLogicNode() {
		super();
	}
	
	public CommonLogicNode(CommonGroupNode parent, String id, String name) {
		super(parent, id, name);
	}
	
	public CommonLogicNode(CommonGroupNode parent, ISelector selector) {
		// The base constructor takes the common fields from the selector, then each logic column
		// is copied. COMMAND_ATTRIBUTE arrives in serialized form, so the String overload parses
		// it into the attribute map.
		super(parent, selector);
		
		setSystemId(selector.getParameter(SYSTEM_ID));
		setCommand(selector.getParameter(COMMAND));
		setCommandType(selector.getParameter(COMMAND_TYPE));
		setCommandAttribute(selector.getParameter(COMMAND_ATTRIBUTE));
		setTransaction(selector.getParameter(TRANSACTION));
		setSkipOnError(selector.getParameter(SKIP_ON_ERROR));
		setTransactionTimeOut(selector.getParameter(TRANSACTION_TIMEOUT));
		setInvokeThresHold(selector.getParameter(INVOKE_THRESHOLD));
		setInvokeThresHoldDelay(selector.getParameter(INVOKE_THRESHOLD_DELAY));
		setInvokeThresholdMessage(selector.getParameter(INVOKE_THRESHOLD_MESSAGE));
	}
		
	/**
	 * Supplies values for attributes that are not stored. The serial attribute falls back to a
	 * blank string. GROUP_ID is taken from the parent rather than stored: a node under a group
	 * with id "G01" reports "G01", and a node with no parent reports blank. Any other name goes to
	 * the base class.
	 */
	public final Object getDefaultAttribute(String name) {
		if(COMMAND_SERIAL_ATTRIBUTE.equalsIgnoreCase(name)) {
			return Constant.BLANK_STRING;
		}
		if(GROUP_ID.equalsIgnoreCase(name)) {
			InformationNode parent = getParent();
			return (parent == null) ? Constant.BLANK_STRING : parent.getId();
		}
		return super.getDefaultAttribute(name);
	}
	
	/**
	 * Created lazily on first use and kept for the node's lifetime. It is transient, so after
	 * deserialization it starts as null and is rebuilt empty here.
	 */
	public final Map<String, Object> getCurrentInvokeSample() {
		if(currentInvokeSample == null) {
			currentInvokeSample = new HashMap<String, Object>();
		}
		return currentInvokeSample;
	}
	
	// ----------------------------------------- parameter 저장용. --------------------------------------------------------------------
	public final ParameterRoot getParamRoot() {
		return (ParameterRoot)getTypedAttribute(PARAMETER_ROOT, ParameterRoot.class);
	}
	
	public final void setParamRoot(ParameterRoot pRoot) {
		setAttribute(PARAMETER_ROOT, pRoot);
	}
	
	// ------------------------------------------- main logic 쪽 attribute setter/getter. --------------------------------------------
	public final String getSystemId() {
		return getStringAttr(SYSTEM_ID);
	}
	
	public final void setSystemId(String systemId) {
		setStringAttr(SYSTEM_ID, systemId);
	}
	
	public final String getCommandType() {
		return getStringAttr(COMMAND_TYPE);
	}
	
	public final void setCommandType(String commandType) {
		setStringAttr(COMMAND_TYPE, commandType);
	}
	
	public final String getCommand() {
		return getStringAttr(COMMAND);
	}
	
	public final String getCommandDesc() {
		return getStringAttr(COMMAND_DESC);
	}
	
	public final void setCommand(String command) {
		setStringAttr(COMMAND, command);
		// COMMAND keeps the full text and only COMMAND_DESC is cut. For example, a 5000-character
		// command is stored whole, and its description keeps characters 0 to 3998.
		command = (command.length() > 3999) ? command.substring(0, 3999) : command;
		setStringAttr(COMMAND_DESC, command);		// desc 는 3999자까지 truncate 하여 저장.
	}
	
	public final String getTransaction() {
		return getStringAttr(TRANSACTION);
	}
	
	public final void setTransaction(String transaction) {
		setStringAttr(TRANSACTION, transaction);
	}
	
	public final String getSkipOnError() {
		return getStringAttr(SKIP_ON_ERROR);
	}
	
	public final void setSkipOnError(String skipOnError) {
		setStringAttr(SKIP_ON_ERROR, skipOnError);
	}
	
	public final int getInvokeThresHold() {
		return getIntegerAttr(INVOKE_THRESHOLD, 0);
	}
	
	public final void setInvokeThresHold(String invokeThresHold) {
		// The string is parsed with 0 passed to NumberUtil.parseInteger as the fallback, and the
		// result is stored as an object attribute that getInvokeThresHold reads back.
		setObjectAttr(INVOKE_THRESHOLD, NumberUtil.parseInteger(invokeThresHold, 0L));
	}
	
	public final void setInvokeThresHold(int invokeThresHold) {
		setObjectAttr(INVOKE_THRESHOLD, invokeThresHold);
	}
	
	public final String getInvokeThresholdMessage() {
		return getStringAttr(INVOKE_THRESHOLD_MESSAGE);
	}
	
	public final void setInvokeThresholdMessage(String invokeThresholdMessage) {
		setStringAttr(INVOKE_THRESHOLD_MESSAGE, invokeThresholdMessage);
	}
	
	public final int getInvokeThresHoldDelay() {
		return getIntegerAttr(INVOKE_THRESHOLD_DELAY, 0);
	}
	
	public final void setInvokeThresHoldDelay(String invokeThresHoldDelay) {
		setObjectAttr(INVOKE_THRESHOLD_DELAY, NumberUtil.parseInteger(invokeThresHoldDelay, 0L));
	}
	
	public final void setInvokeThresHoldDelay(int invokeThresHoldDelay) {
		setObjectAttr(INVOKE_THRESHOLD_DELAY, invokeThresHoldDelay);
	}

	public int getTransactionTimeOut() {
		// Reads 60 when no TRANSACTION_TIMEOUT value is present. A value set through the String
		// setter is parsed with a fallback of 0 instead.
		return getIntegerAttr(TRANSACTION_TIMEOUT, 60);
	}

	public void setTransactionTimeOut(String transactionTimeOut) {
		setObjectAttr(TRANSACTION_TIMEOUT, NumberUtil.parseInteger(transactionTimeOut, 0L));
	}

	public void setTransactionTimeOut(int transactionTimeOut) {
		setObjectAttr(TRANSACTION_TIMEOUT, transactionTimeOut);
	}
	
	/**
	 * If no map is stored, an empty ArrayMap is created and saved as the attribute, so later calls
	 * and the String setter all fill the same instance. The method is synchronized so that two
	 * first calls share one map.
	 */
	public final synchronized Map<String, Object> getCommandAttribute() {
		Map<String, Object> temp = (Map<String, Object>)getTypedAttribute(COMMAND_ATTRIBUTE, Map.class);
		
		if(temp == null) {
			temp = new ArrayMap<String, Object>();
			setAttribute(COMMAND_ATTRIBUTE, temp);
		}
		return temp;
	}
	
	public final String getCommandSerialAttribute() {
		return (String)getStringAttribute(COMMAND_SERIAL_ATTRIBUTE);
	}
	
	public void setCommandAttribute(Map<String, Object> logicAttribute) {
		// The map and its serialized form are written together so that getCommandSerialAttribute
		// stays in step with getCommandAttribute.
		setAttribute(COMMAND_ATTRIBUTE, logicAttribute);
		setAttribute(COMMAND_SERIAL_ATTRIBUTE, StringUtils.serializeAttribute(logicAttribute));
	}
	
	public void setCommandAttribute(String serial) {
		// The serial text is read into the existing map, which is created if needed. The raw text
		// is kept as the serial attribute, unchanged.
		Map<String, Object> attrMap = getCommandAttribute();
		StringUtils.readAttribute(attrMap, serial);
		setAttribute(COMMAND_SERIAL_ATTRIBUTE, serial);
	}
}
