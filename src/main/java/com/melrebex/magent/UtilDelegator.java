/*
 * Applies a series of key-value conversions to a string through StringUtils. Each entry's output
 * feeds the next entry, so the order of entries can change the result.
 */
package com.melrebex.magent;

import com.melrebex.broker.util.StringUtils;

import java.util.Map;

public class UtilDelegator {


	public static final String convertString(String src, Map.Entry<String, String>[] value) {
		
		String			result		= src;
		
		for (Map.Entry<String, String> entry : value) {
			result = StringUtils.convertString(result, entry.getKey(), entry.getValue());
		}
		
		return result;
		
	}
	

	
	public static final void convertString(StringBuffer buffer, String src, Map.Entry<String, String>[] value) {
	
		// The buffer is cleared first and ends holding the final text; an empty entry array leaves
		// it holding src.
		buffer.setLength(0);
		buffer.append(src);
		
		for (Map.Entry<String, String> entry : value) {
			String						result		= buffer.toString();
			buffer.setLength(0);
			StringUtils.transferString(buffer, result, entry.getKey(), entry.getValue());
		}
	
	}
	
	
	
	
	public static final String convertString(String src, Map.Entry<String, String> entry) {
		return StringUtils.convertString(src, entry.getKey(), entry.getValue());
	}
	
	
}
