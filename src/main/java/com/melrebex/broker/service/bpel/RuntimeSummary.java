/*
 * Collects timing records in insertion order and stamps the summary with its creation time in
 * milliseconds. Each record holds a system id, a logic id, a command and an elapsed time.
 */
package com.melrebex.broker.service.bpel;

import java.util.ArrayList;

public final class RuntimeSummary {
	final long time;
	final ArrayList<Record> list = new ArrayList<Record>();
	
	public RuntimeSummary() {
		time = System.currentTimeMillis();
	}
	
	public final void addRecord(final String systemId, final String logicId, final String command, final long elapseTime) {
		list.add(new Record(systemId, logicId, command, elapseTime));
	}
	
	/**
	 * Returns the live unsynchronized list itself, so callers see later additions and can change
	 * its contents.
	 */
	public final ArrayList<Record> getRecords(){
		return list;
	}
	
	public static class Record{
		public final String systemId;
		public final String logicId;
		public final String command;	
		public final long elapseTime;
		
		public Record(String systemId, String logicId, String command, long elapseTime) {
			this.systemId = systemId;
			this.logicId = logicId;
			this.command = command;
			this.elapseTime = elapseTime;
		}	
		
	}
}
