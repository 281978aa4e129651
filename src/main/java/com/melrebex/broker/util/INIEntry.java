package com.melrebex.broker.util;

import java.util.HashMap;
import java.util.Map;

public final class INIEntry {

	/**
	 * ini의 블럭모듈명
	 */
	final String uri;
	final Map<String, String> map;
	/**
	 * Parsing never sets this; it holds whatever the caller stores.
	 */
	Object[] instance = null;

	/**
	 * 내부 전용 생성자
	 * 
	 * @param uri
	 * @param globalMap
	 */
	protected INIEntry(String uri, Map<String, String> globalMap) {
		this.uri = uri;
		// Copy of the constants at creation, so module attributes added later override same-named
		// constants only inside this entry.
		this.map = new HashMap<String, String>();
		this.map.putAll(globalMap);
	}

	/**
	 * entry 의 모듈이름을 가져옵니다.
	 * 
	 * @return 모듈을 지칭하는 이름
	 */
	public final String getUri() {
		return uri;
	}

	/**
	 * 이 entry 에 대응하는 속성 값들을 가져옵니다.
	 * 
	 * @return map 컬렉션
	 */
	public final Map<String, String> getMap() {
		// Returns the live map, not a copy.
		return map;
	}

	public final Object[] getInstance() {
		return instance;
	}

	public final void setInstance(Object[] instance) {
		this.instance = instance;
	}

	public String toString() {
		return uri;
	}

}
