package com.melrebex.magent.task;

import java.util.Map;

/**
 * 쿼리의 #TABLE_NAME# 형태 치환 키와 그 값을 담는다. 키는 고정, 값은 변경 가능.
 */
final class MappingEntry implements Map.Entry<String,String> {
	private final String key;
	/**
	 * Stays null until setValue is first called, so the first setValue returns null.
	 */
	private String value = null;

	MappingEntry(String key) {
		this.key = key;
	}
	@Override
	public String getKey() {
		return key;
	}
	@Override
	public String getValue() {
		return value;
	}
	@Override
	public String setValue(String _value) {
		String old = value;
		value = _value;
		return old;
	}
}
