/*
 * Carries data for deleting the group gid. It holds three string maps for logic, process and group
 * entries. The group to reassign to is accepted only if it is a key of groupMap, so groupMap must
 * be filled before setReassignGroupIndex is called.
 */
package com.melrebex.broker.service.bpel.process;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.util.ArrayMap;

import java.io.Serializable;

public final class GroupNodeDeleteInfo implements Serializable {
	
	private static final long serialVersionUID = 388213237156453419L;

	ArrayMap<String, String> logicMap;
	ArrayMap<String, String> processMap;
	ArrayMap<String, String> groupMap;
	
	String reassignGroupIndex;
	String gid;
	
	public GroupNodeDeleteInfo(String gid) {
		logicMap = new ArrayMap<String, String>();
		processMap = new ArrayMap<String, String>();	
		groupMap = new ArrayMap<String, String>();
		this.gid = gid;
	}

	public final String getGid() {
		return gid;
	}
	
	public final ArrayMap<String, String> getLogicMap() {
		return logicMap;
	}
	
	public final ArrayMap<String, String> getProcessMap() {
		return processMap;
	}
	
	public final ArrayMap<String, String> getGroupMap() {
		return groupMap;
	}
	
	public final String getReassignGroupIndex() {
		return reassignGroupIndex;
	}
	
	public final void setReassignGroupIndex(String reassignGroupIndex) {
		// For a key missing from groupMap, ExceptionGW.filterMessage gets the message key and the
		// rejected value. If that call returns, reassignGroupIndex keeps its earlier value.
		if(groupMap.containsKey(reassignGroupIndex)) {
			this.reassignGroupIndex = reassignGroupIndex;
		}
		else {
			ExceptionGW.filterMessage("assign.code.not.in.group.code.list", new String[]{reassignGroupIndex});
		}
	}
}
