/*
 * Shared constants for parameter modes: byte codes 1 to 4 with matching strings IN, OUT, RETURN
 * and RESULT, plus a CURSOR value of -10.
 */
package com.melrebex.broker.util.jdbc;

public interface ParameterTypeConstant {
	public static final int CURSOR = -10;

	public static final byte IN_PARAM = 1;

	public static final byte OUT_PARAM = 2;

	public static final byte RETURN_PARAM = 3;

	public static final byte RESULT_PARAM = 4;

	public static final String PARAM_TYPE_IN_STR = "IN";

	public static final String PARAM_TYPE_OUT_STR = "OUT";

	public static final String PARAM_TYPE_RETURN_STR = "RETURN";

	public static final String PARAM_TYPE_RESULT_STR = "RESULT";
}
