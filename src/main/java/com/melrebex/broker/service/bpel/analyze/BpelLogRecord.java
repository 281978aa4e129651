/*
 * Holds one parsed log record as named attributes: thread name, start and end time, elapsed time
 * and message. isValidAttrName accepts only the names in attrNames.
 */
package com.melrebex.broker.service.bpel.analyze;

import com.melrebex.broker.util.ArrayUtilities;
import com.melrebex.broker.util.AttrBaseModel;
import com.melrebex.broker.util.ISelector;

public final class BpelLogRecord extends AttrBaseModel {

	private static final long serialVersionUID = -2857668110357520812L;
	public final static String THREAD_NAME = "THREAD_NAME";
	public final static String START_TIME = "START_TIME";
	public final static String END_TIME = "END_TIME";
	public final static String ELAPSE_TIME = "ELAPSE_TIME";
	public final static String MESSAGE = "EXCEPTION_MESSAGE";
	public final static String ATTRIBUTE = "ATTRIBUTE";
	
	/**
	 * ATTRIBUTE is not listed, so isValidAttrName rejects it. ELAPSE_TIME is accepted, although
	 * the four-argument constructor never sets it.
	 */
	private final static String [] attrNames = { THREAD_NAME, START_TIME, END_TIME, ELAPSE_TIME, MESSAGE };
	
	public BpelLogRecord (String name, String start, String end, String message) {
		setAttribute(THREAD_NAME, name);
		setAttribute(START_TIME, start);
		setAttribute(END_TIME, end);
		setAttribute(MESSAGE, message);
	}
	
	/**
	 * Builds the record through the parent's selector-based constructor instead of the four fixed
	 * fields.
	 */
	public BpelLogRecord(ISelector selector) {
		super(selector);
	}

	@Override
	protected boolean isValidAttrName(String name) {
		if (ArrayUtilities.findArrayIndex(attrNames, name, true) >= 0) {
			return true;
		}
		return false;
	}
}
