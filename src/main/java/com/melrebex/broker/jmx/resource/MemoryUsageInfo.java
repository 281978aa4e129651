/*
 * Holds a named memory reading in one of two shapes. One is the init, used, committed and max byte
 * counts of a MemoryUsage. The other, used when reading failed, is the throwable under
 * KEY_GENERATE_ERROR with no counts.
 */
package com.melrebex.broker.jmx.resource;

import com.melrebex.broker.util.AttrBaseModel;

import java.lang.management.MemoryUsage;

public final class MemoryUsageInfo extends AttrBaseModel
									implements ResourceConstant{

	private static final long serialVersionUID = -1749457536652482660L;
	
	public static final String 
	KEY_GENERATE_ERROR = "KEY_GENERATE_ERROR";
	
	public MemoryUsageInfo(final String name, final MemoryUsage usage) {
		setAttribute(KEY_NAME, name);
		setAttribute(KEY_INIT, usage.getInit());
		setAttribute(KEY_USED, usage.getUsed());
		setAttribute(KEY_COMMITTED, usage.getCommitted());
		// Stored as reported; MemoryUsage gives -1 when max is undefined.
		setAttribute(KEY_MAX, usage.getMax());
	}
	
	public MemoryUsageInfo(final String name, final Throwable usage) {
		setAttribute(KEY_NAME, name);
		setAttribute(KEY_GENERATE_ERROR, usage);
	}
	
}
