/*
 * A schedule entry stored as string attributes: a cron id, a type, month, week, day, hour, minute
 * and second fields, a Y/N use flag and extra properties. isValidAttrName accepts only the names
 * in VALID_ATTRIBUTES. This limits which attribute names the node treats as its own, for example
 * when load fills it from a selector row. The node is created without a parent in every
 * constructor. The cron fields are stored exactly as given, with no check of their format.
 */
package com.melrebex.broker.service.bpel.process;

import com.melrebex.broker.inf.InformationNode;
import com.melrebex.broker.util.ArrayUtilities;
import com.melrebex.broker.util.ISelector;

public final class ScheduleInfoNode extends InformationNode<InformationNode, InformationNode> {
	
	private static final long serialVersionUID = 4099299857803290761L;
	private static final String CRON_ID = "CRON_ID";
	private static final String CRON_TYPE = "CRON_TYPE";
	private static final String CRON_MONTH = "CRON_MONTH";
	private static final String CRON_WEEK = "CRON_WEEK";
	private static final String CRON_DAY = "CRON_DAY";
	private static final String CRON_HOUR = "CRON_HOUR";
	private static final String CRON_MIN = "CRON_MIN";
	private static final String CRON_SEC = "CRON_SEC";
	private static final String USE_YN = "USE_YN";
	private static final String CRON_PROP = "CRON_PROP";
	
	/**
	 * The whitelist that isValidAttrName checks against. A new schedule attribute must be added
	 * here as well as given a getter and setter.
	 */
	private static final String[] VALID_ATTRIBUTES = {
		CRON_ID,
		CRON_TYPE,
		CRON_MONTH,
		CRON_WEEK,
		CRON_DAY,
		CRON_HOUR,
		CRON_MIN,
		CRON_SEC,
		USE_YN,
		CRON_PROP
	};
	
	public ScheduleInfoNode() {
		super();
	}
	
	protected Class<InformationNode> getChildrenType() {
		return InformationNode.class;
	}
	
	public ScheduleInfoNode(String cronId) {
		super();
		setCronId(cronId);
	}
	
	/**
	 * Fills the attributes from the row through the inherited load method, which can consult
	 * isValidAttrName for the names it reads.
	 */
	public ScheduleInfoNode(ISelector row) {
		super();
		load(row);
	}
	
	protected final boolean isValidAttrName(String name) {
		// A name is valid when ArrayUtilities.findArrayIndex finds it in VALID_ATTRIBUTES, that
		// is, when the returned index is 0 or more.
		return (ArrayUtilities.findArrayIndex(VALID_ATTRIBUTES, name, false) >= 0);
	}
	
	public final boolean isUse() {
		// The comparison ignores case, so "Y" and "y" both mean in use, and any other value, such
		// as "N", means not in use.
		return getStringAttr(USE_YN).equalsIgnoreCase("Y");
	}
	
	public final void setUse(boolean f) {
		// Always writes an upper-case "Y" or "N", which isUse reads back.
		setStringAttr(USE_YN, f ? "Y" : "N");
	}
	
	public final String getCronId() {
		return getStringAttr(CRON_ID);
	}
	
	public final void setCronId(String cronId) {
		setStringAttr(CRON_ID, cronId);
	}
	
	public final String getCronType() {
		return getStringAttr(CRON_TYPE);
	}
	
	public final void setCronType(String cronType) {
		setStringAttr(CRON_TYPE, cronType);
	}
	
	public final String getCronMonth() {
		return getStringAttr(CRON_MONTH);
	}
	
	public final void setCronMonth(String cronMonth) {
		setStringAttr(CRON_MONTH, cronMonth);
	}
	
	public final String getCronWeek() {
		return getStringAttr(CRON_WEEK);
	}
	
	public final void setCronWeek(String cronWeek) {
		setStringAttr(CRON_WEEK, cronWeek);
	}
	
	public final String getCronDay() {
		return getStringAttr(CRON_DAY);
	}
	
	public final void setCronDay(String cronDay) {
		setStringAttr(CRON_DAY, cronDay);
	}
	
	public final String getCronHour() {
		return getStringAttr(CRON_HOUR);
	}
	
	public final void setCronHour(String cronHour) {
		setStringAttr(CRON_HOUR, cronHour);
	}
	
	public final String getCronMin() {
		return getStringAttr(CRON_MIN);
	}
	
	public final void setCronMin(String cronMin) {
		setStringAttr(CRON_MIN, cronMin);
	}
	
	public final String getCronSec() {
		return getStringAttr(CRON_SEC);
	}
	
	public final void setCronSec(String cronSec) {
		setStringAttr(CRON_SEC, cronSec);
	}
	
	public final String getCronProp() {
		return getStringAttr(CRON_PROP);
	}
	
	public final void setCronProp(String cronProp) {
		setStringAttr(CRON_PROP, cronProp);
	}
}
