/*
 * Wraps one MemoryUsageInfo as a summary row; ResourceMonitor builds one per heap, non-heap and
 * pool reading.
 */
package com.melrebex.broker.jmx.resource;

import com.melrebex.broker.util.AttrBaseModel;

public final class MemorySummaryInfo extends AttrBaseModel 
							   implements ResourceConstant{

	private static final long serialVersionUID = 2705789990499795582L;

	public MemorySummaryInfo(MemoryUsageInfo usageg) {
		super(usageg);
	}
}
