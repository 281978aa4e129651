/*
 * Turns MarkupConstant byte values back into names, with one ClassConstantsMap per prefix group
 * (B_, C_, S_) and a getter for each.
 */
package com.melrebex.broker.parser.html;

import com.melrebex.broker.util.ClassConstantsMap;

/**
 * markup 상수 출력용 입니다. 
 */
@Deprecated
final class MarkupUtil {

	/**
	 * Each group needs its own map because the groups reuse the same numbers: 0 is B_COMMON,
	 * C_SKIP and S_ERROR.
	 */
	final static ClassConstantsMap BYTE_MAP = new ClassConstantsMap(MarkupConstant.class, "B_");

	final static String getByteName(byte constant) {
		return BYTE_MAP.getConstantName(constant);
	}

	final static ClassConstantsMap CASE_MAP = new ClassConstantsMap(MarkupConstant.class, "C_");

	final static String getCaseName(byte constant) {
		return CASE_MAP.getConstantName(constant);
	}

	final static ClassConstantsMap STATE_MAP = new ClassConstantsMap(MarkupConstant.class, "S_");

	final static String getStateName(byte state) {
		return STATE_MAP.getConstantName(state);
	}
}
