/*
 * Takes a snapshot of a MemoryMXBean once, in the constructor: the pending finalization count plus
 * heap and non-heap usage, each wrapped in a MemoryUsageInfo.
 */
package com.melrebex.broker.jmx.resource;

import com.melrebex.broker.util.AttrBaseModel;

import java.lang.management.MemoryMXBean;

public final class MemoryStatus extends AttrBaseModel{

	private static final long serialVersionUID = -5151131461926236908L;
	
	public static final String 
	KEY_HEAP_USAGE = "KEY_HEAP_USAGE",
	
	KEY_NONE_HEAP_USAGE = "KEY_NONE_HEAP_USAGE",
	
	KEY_OBJECT_PENDING_FINALIZATION_COUNT = "KEY_OBJECT_PENDING_FINALIZATION_COUNT";

	 public MemoryStatus(final MemoryMXBean bean) {
		 setAttribute(KEY_OBJECT_PENDING_FINALIZATION_COUNT, 
				 	  bean.getObjectPendingFinalizationCount());
		 // Each usage read is guarded on its own. A failure stores a MemoryUsageInfo carrying the
		 // throwable under the same key, and the other reading is still taken. The finalization
		 // count above has no guard, so its failure leaves the constructor.
		 try {
			 setAttribute(KEY_HEAP_USAGE, 
					 	  new MemoryUsageInfo("heap usage", bean.getHeapMemoryUsage()));
		 } catch(Throwable thw) {
			 setAttribute(KEY_HEAP_USAGE, new MemoryUsageInfo("heap usage", thw));
		 }
		 try {
			 setAttribute(KEY_NONE_HEAP_USAGE, 
						  new MemoryUsageInfo("none heap usage", bean.getNonHeapMemoryUsage()));
		 } catch(Throwable thw) {
			 setAttribute(KEY_NONE_HEAP_USAGE, new MemoryUsageInfo("none heap usage", thw));
		 }
	 }

}
