/*
 * Classifies SQLException error codes into connect, syntax, constraint, object or other
 * categories, using a per-filter map from numeric code to category short. Entries enter through
 * addMap. Each filter puts itself in a shared static cache under its broadcast name when its
 * validation method runs. lookup later returns it by that name so callers can run analize.
 */
package com.melrebex.broker.adapter.jdbc;

import com.melrebex.broker.annotation.IFieldType;
import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.util.ArrayUtilities;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * SQLException의 에러코드별 유형을 정의<br>
 * connect / syntax / constraint / object<br>
 * etc
 */
public final class SQLExceptionFilter {

	final static HashMap<String, SQLExceptionFilter> cache = new HashMap<String, SQLExceptionFilter>();

	public static final short CONNECT_ERROR = 0;
	public static final short SYNCTAX_ERROR = 1;
	public static final short CONSTRAINT_ERROR = 2;
	public static final short OBJECT_ERROR = 3;
	public static final short ETC_ERROR = -1;

	/**
	 * 이름으로 등록된 필터를 반환
	 * 
	 * @param broadcast
	 * @return
	 */
	public static final SQLExceptionFilter lookup(String broadcast) {
		return cache.get(broadcast);
	}

	private static final void regist(SQLExceptionFilter filter) {
		synchronized (cache) {
			cache.put(filter.broadcast, filter);
		}
	}

	public static final String[] ERROR_INDEX = new String[] { "connect",
			"syntax", "constraint", "object" };

	public final void addMap(String errorKey, String errorType) {
		// A type's position in ERROR_INDEX equals its constant, so "syntax" at index 1 stores
		// SYNCTAX_ERROR.
		int tmp = ArrayUtilities.findArrayIndex(ERROR_INDEX, errorType, false);
		// Integer.valueOf throws NumberFormatException for a non-numeric key, and a repeated key
		// replaces the earlier type.
		map.put(Integer.valueOf(errorKey), (short) tmp);
	}

	public final short analize(SQLException sqe) {
		Short tmp = map.get(sqe.getErrorCode());
		if (tmp == null) {
			if (sqe.getErrorCode() == 17002 || sqe.getErrorCode() == 17008
					|| sqe.getErrorCode() == 17447
					|| sqe.getErrorCode() == 17410) {
				// 등록되지 않은 코드 중 연결 관련 오류 코드는 접속 오류로 분류
				return SQLExceptionFilter.CONNECT_ERROR;
			} else {
				return SQLExceptionFilter.ETC_ERROR;
			}
		} else {
			return tmp;
		}
	}

	@ValidationMethod
	private final void validateSQLExceptionFilter() {
		// A later filter with the same broadcast name replaces the earlier one in the cache.
		SQLExceptionFilter.regist(this);
	}

	@MemberField
	private String broadcast = null;

	@MemberField(type = IFieldType.HASH, clazz = String.class, elementName = "code", nullable = false)
	final HashMap<Integer, Short> map = new HashMap<Integer, Short>();
}
