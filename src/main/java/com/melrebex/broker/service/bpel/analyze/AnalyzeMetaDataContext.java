/*
 * Keeps a process-wide registry of analysis settings in one shared ArrayMap keyed by info name,
 * and guards it by synchronizing on that map. Settings can be added as clones, removed, looked up,
 * copied into callers' collections, and stored to or loaded from XML streams. Most changes
 * broadcast a LogAnalyzeEvent when that event is available. Its type codes are 1 for load, 2 for a
 * new entry, 3 for a replaced entry, 4 for removal of an existing entry and 5 for a name that was
 * not found.
 */
package com.melrebex.broker.service.bpel.analyze;

import com.melrebex.broker.common.digest.xml.XMLSerializer;
import com.melrebex.broker.common.digest.xml.XMLSerializerDelegator;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.util.ArrayMap;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public final class AnalyzeMetaDataContext {
	
	private static final AnalyzeMetaDataContext context = new AnalyzeMetaDataContext();
	
	public static AnalyzeMetaDataContext getContext() {
		return context;
	}

	private final ArrayMap<String, BpelLogAnalyzeInfo> infos = new ArrayMap<String, BpelLogAnalyzeInfo>();
	
	private AnalyzeMetaDataContext() {
	}
	
	public final int size() {
		synchronized (infos) {
			return infos.size();
		}
	}
	
	/**
	 * Copies each name with its description attribute into the caller's map, in index order, while
	 * holding the registry lock.
	 */
	public final void publishInfos(ArrayMap<String, String> map) {
		synchronized (infos) {
			String name;
			BpelLogAnalyzeInfo info;
			
			for(int i=0, length=infos.size();i < length;i++){
				name = infos.getKeyByIndex(i);
				info = infos.getValueByIndex(i);
				map.put(name, info.getStringAttribute(BpelLogAnalyzeInfo.KEY_INFO_DESC));
			}
		}
	}
	
	public final void publishInfos(List<BpelLogAnalyzeInfo> list) {
		synchronized (infos) {
			BpelLogAnalyzeInfo info;
			
			for(int i=0, length=infos.size();i < length;i++){
				info = infos.getValueByIndex(i);
				list.add(info);
			}
		}
	}
	
	public final void store(OutputStream out){
		XMLSerializer.getSerializer().serialize(infos, out, "map", Constant.FILE_ENCODING);
	}
	
	public final void load(InputStream in, boolean append){
		Map map = XMLSerializerDelegator.loadFromStream(in, Map.class);
		
		synchronized (infos) {
			// When append is false the registry is replaced wholesale; otherwise the loaded
			// entries are merged into the existing ones.
			if(!append)
				infos.clear();
				
			infos.putAll(map);
			
			if(LogAnalyzeEvent.isAvailable()) {
				LogAnalyzeEvent evt = new LogAnalyzeEvent(1);
				BroadcastEventBroker.getInstance().broadcast(evt);
			}
		}
	}
	
	public final void addAnalyzeInfo(BpelLogAnalyzeInfo source){
		String name = source.getStringAttribute(BpelLogAnalyzeInfo.KEY_INFO_NAME);
		if(name == null) {
			ExceptionGW.filterMessage(-1, "info.name.cannot.be.null" ,  new String[]{ String.valueOf(source) });
			return;
		}
		
		synchronized (infos) {
			// Registers a clone, so the registry holds its own object, separate from the one the
			// caller passed.
			BpelLogAnalyzeInfo info = source.clone();
			
			BpelLogAnalyzeInfo before = infos.put(name, info);
			
			if(LogAnalyzeEvent.isAvailable()) {
				// Type 2 means the name was new and type 3 means it replaced an entry; the
				// replaced entry travels as old-meta-data.
				LogAnalyzeEvent evt = new LogAnalyzeEvent(before == null ? 2 : 3);
				evt.setAttribute("target-meta-data", info);
				evt.setAttribute("old-meta-data", before);
				BroadcastEventBroker.getInstance().broadcast(evt);
			}
		}
	}
	
	public final void removeAllAnalyzeInfo(){
		synchronized (infos) {
			infos.clear();
		}
	}	
	
	public final void removeAnalyzeInfo(String infoName){
		synchronized (infos) {
			BpelLogAnalyzeInfo info = infos.remove(infoName);
			if(LogAnalyzeEvent.isAvailable()) {
				LogAnalyzeEvent evt = new LogAnalyzeEvent(info == null ? 5 : 4);
				evt.setAttribute("target-name", infoName);
				evt.setAttribute("target-meta-data", info);
				// The Throwable is created only to capture the caller's stack trace for listeners,
				// not to be thrown.
				evt.setAttribute("old-caller-stack", new Throwable(infoName));
				BroadcastEventBroker.getInstance().broadcast(evt);
			}			
		}
	}
	
	public final BpelLogAnalyzeInfo lookup(String infoName) {
		BpelLogAnalyzeInfo info = infos.get(infoName);
		// A miss returns null and, when events are available, broadcasts type 5 with the name and
		// the caller's stack.
		if(info == null && LogAnalyzeEvent.isAvailable()) {
			LogAnalyzeEvent evt = new LogAnalyzeEvent(5);
			evt.setAttribute("target-name", infoName);
			evt.setAttribute("old-caller-stack", new Throwable(infoName));
			BroadcastEventBroker.getInstance().broadcast(evt);
		}
		
		return info;
	}
}
