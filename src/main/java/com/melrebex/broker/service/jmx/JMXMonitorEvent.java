package com.melrebex.broker.service.jmx;

import com.melrebex.broker.event.BroadcastEvent;

/**
 * JMX 연결 대상(entry)을 감시한 결과를 전파하는 이벤트의 상위 클래스.
 * 이벤트를 발생시킨 entry 의 이름과 설명을 속성으로 가진다.
 * 
 * @see com.melrebex.broker.service.jmx.thread.JMXThreadEvent
 */
public abstract class JMXMonitorEvent extends BroadcastEvent {

	private static final long serialVersionUID = -2466085531716419247L;

	/**
	 * 이벤트 발생 entry 명 (type: {@link String})
	 */
	public static final String KEY_SOURCE = "KEY_SOURCE";

	/**
	 * 이벤트 발생 entry 설명 (type: {@link String})
	 */
	public static final String KEY_SOURCE_DESC = "KEY_SOURCE_DESC";

	/**
	 * Sets neither source attribute, so getSource() and getSourceDesc() read whatever was set
	 * later.
	 */
	protected JMXMonitorEvent() {
		super();
	}

	/**
	 * type goes to BroadcastEvent; source and sourceDesc are stored under KEY_SOURCE and
	 * KEY_SOURCE_DESC.
	 */
	protected JMXMonitorEvent(int type, String source, String sourceDesc) {
		super(type);
		setAttribute(KEY_SOURCE, source);
		setAttribute(KEY_SOURCE_DESC, sourceDesc);
	}

	public final String getSource() {
		return getStringAttribute(KEY_SOURCE);
	}

	public final String getSourceDesc() {
		return getStringAttribute(KEY_SOURCE_DESC);
	}
}
