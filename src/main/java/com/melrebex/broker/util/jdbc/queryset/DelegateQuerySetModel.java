/*
 * Declares the attribute keys a query-set model carries: connection name, source query,
 * placeholder braces, converted query, parse error, parameter list, timeout and auto-registration
 * flag. Keys marked serialize = false hold values the handler fills in during inspection, or that
 * it defaults.
 */
package com.melrebex.broker.util.jdbc.queryset;

import com.melrebex.broker.model.AttributeField;
import com.melrebex.broker.model.AttributeModel;

public interface DelegateQuerySetModel extends AttributeModel {
	
	/**
	 * DataSource name
	 */
	@AttributeField(type = 0)
	public static final String DELEGATE_CONNECTION_NAME		= "delegate-connection-name"	; 
	/**
	 * Holds the prepared-statement text that parsing produces from delegate-query; createStatement
	 * prepares this text rather than the source.
	 */
	@AttributeField(type = 7,serialize = false)
	public static final String DELEGATE_CONVERT_QUERY	= "delegate-convert-query"	; 
	/**
	 * 변환된 이전에 쿼리
	 */
	@AttributeField(type = 7)
	public static final String DELEGATE_QUERY			= "delegate-query"	; 
	/**
	 * 변환 파싱 오류시 발생된 오류s
	 */
	@AttributeField(type = 6,serialize = false)
	public static final String DELEGATE_CONVERT_ERROR	= "delegate-convert-error"	; 
	
	/**
	 * These braces delimit placeholders in delegate-query; the handler defaults them to "{[" and
	 * "]}".
	 */
	@AttributeField(type = 0)
	public static final String DELEGATE_QUERY_BRACE_START		= "delegate-query-brace-start"	; 
	@AttributeField(type = 0)
	public static final String DELEGATE_QUERY_BRACE_END			= "delegate-query-brace-end"	; 
	/**
	 * 해당 querySet model이 검증될 때 DelegateQuerySetContext에 자동으로 등록시킨
	 */
	@AttributeField(type= 2)
	public static final String DELEGATE_AUTO_REGIST			= "delegate-auto-regist"	; 
	@AttributeField(type=6,serialize = false)
	public static final String DELEGATE_PARAMETER_LIST	= "delegate-parameter-list"	; 

	/**
	 * Holds the query timeout in seconds, passed to setQueryTimeout only when greater than 0.
	 */
	@AttributeField(type = 1,serialize = false)
	public static final String DELEGATE_TIME_OUT			= "delegate-time-out"	; 
	
}
