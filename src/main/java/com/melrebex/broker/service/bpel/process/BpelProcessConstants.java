/*
 * Shared codes: two numeric model types and three string process types, CHAINED, PARALLEL and
 * SINGLE.
 */
package com.melrebex.broker.service.bpel.process;

public final class BpelProcessConstants {
	
	public static final int MODEL_TYPE_LOGIC 		= 1;
	public static final int MODEL_TYPE_COMBINED 	= 2;
	
	public static final String PROCESS_TYPE_CHAINED = "CHAINED";
	public static final String PROCESS_TYPE_PARALLEL = "PARALLEL";
	public static final String PROCESS_TYPE_SIGLETONE = "SINGLE";
	
}
