/*
 * Builds and broadcasts thread-monitoring events through the BroadcastEventBroker singleton. Both
 * fireThreadEvent overloads ask isAvailable first, so no event is constructed when the broker does
 * not accept this class. Each event carries one payload: either a list of ThreadInfoAdapter
 * wrappers under ATTR_THREAD_INFO, or a Throwable under ATTR_STACK_INFO. The accessors read these
 * attributes back, and toString combines them into a text description that is built once and then
 * cached. The nested Listener binds broker listeners to this event class.
 */
package com.melrebex.broker.service.jmx.thread;

import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListenerAdapter;
import com.melrebex.broker.lang.Constant;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.jmx.JMXMonitorEvent;
import com.melrebex.broker.util.ClassConstantsMap;
import com.melrebex.broker.util.Descripter;

import java.lang.management.ThreadInfo;
import java.util.List;

/**
 * ThreadMXBean의 수행결과 이벤트 전파 클래스
 * 
 * #################################################
 */
public final class JMXThreadEvent extends JMXMonitorEvent {

	/**
	 * 00.Serializable UID
	 */
	private static final long serialVersionUID = 1407468688070825306L;

	/**
	 * XX.Event Class
	 */
	private static final Class EVENT_CLASS = JMXThreadEvent.class;

	/**
	 * Event Type. Fixed constant
	 */
	public static final int TYPE_SEARCH = 0;

	/**
	 * DeadLock 발견 type
	 */
	public static final int TYPE_FOUND_DEADLOCK = 1;

	/**
	 * Internal error event type
	 */
	public static final int EVENT_RUNTIME_ERROR = 999;

	/**
	 * Thread Info Attribute name
	 */
	public static final String ATTR_THREAD_INFO = "attr-thread-info";

	/**
	 * Thread stack trace attribute name
	 */
	public static final String ATTR_STACK_INFO = "attr-stack-info";

	/**
	 * 99.사용가능 여부 반환
	 */
	public static final boolean isAvailable() {
		// Both factory methods call this before building an event, so no ThreadInfo array is
		// wrapped when the broker will not accept JMXThreadEvent.
		return BroadcastEventBroker.getInstance().isAcceptable(EVENT_CLASS);
	}

	/**
	 * 00.생성 및 전파
	 */
	public static final void fireThreadEvent(int type, String sourceName,
			String sourceDesc, ThreadInfo[] infos) {
		if (isAvailable() == false) {
			return;
		}

		BroadcastEventBroker.getInstance().broadcast(
				new JMXThreadEvent(type, sourceName, sourceDesc, infos));
	}

	/**
	 * 01.
	 */
	public static final void fireThreadEvent(int type, String sourceName,
			String sourceDesc, Throwable thw) {
		if (isAvailable() == false) {
			return;
		}

		BroadcastEventBroker.getInstance().broadcast(
				new JMXThreadEvent(type, sourceName, sourceDesc, thw));
	}

	/**
	 * EVENT_ 상수명 조회용 map
	 */
	public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(
			JMXThreadEvent.class, "EVENT_");

	/**
	 * 01.
	 */
	public static final String getEventName(int caseValue) {
		// The map is built from constants whose names start with "EVENT_". This class declares one
		// such constant, EVENT_RUNTIME_ERROR.
		return CONSTANT_MAP.getConstantName(caseValue);
	}

	/**
	 * 02.
	 */
	public String getEventName() {
		return getEventName(getType());
	}

	/**
	 * 00.Creator
	 */
	public JMXThreadEvent() {
	}

	/**
	 * 00-01.
	 */
	public JMXThreadEvent(int type, String sourceName, String sourceDesc,
			ThreadInfo[] infos) {

		super(type, sourceName, sourceDesc);
		// The raw array is stored as a ThreadInfoAdapter list, which is why getThreadInfos reads
		// the attribute back as a List.
		setAttribute(ATTR_THREAD_INFO, ThreadInfoAdapter.wrap(infos));

	}

	/**
	 * 00-02.
	 */
	public JMXThreadEvent(int type, String sourceName, String sourceDesc,
			Throwable thw) {
		super(type, sourceName, sourceDesc);
		setAttribute(ATTR_STACK_INFO, thw);
	}

	/**
	 * 01.
	 */
	public Class getEventClassType() {
		return EVENT_CLASS;
	}

	/**
	 * 01. Attribute Accessor
	 */
	public final List<ThreadInfoAdapter> getThreadInfos() {
		// Returns null for events built with the Throwable constructor, because that constructor
		// never sets this attribute.
		return getTypedAttribute(ATTR_THREAD_INFO, List.class);
	}

	/**
	 * 02.
	 */
	public final Throwable getStackInfo() {
		return (Throwable) getAttribute(ATTR_STACK_INFO);
	}

	/**
	 * 99.
	 */
	private transient String description = null;

	/**
	 * 99-01.
	 */
	public synchronized String toString() {

		// The description field is transient, so a deserialized event rebuilds the text.
		// Synchronization keeps concurrent callers from building the description twice.
		if (description != null) {
			return description;
		}
		StringBuffer buffer = null;
		try {

			// The buffer is borrowed from ResourceContext and handed back in the finally block. It
			// must not be used after this method returns.
			buffer = ResourceContext.getAppendable();

			buffer.append("source:");
			buffer.append(getSource());
			buffer.append('/');
			buffer.append(getSourceDesc());
			buffer.append(Constant.NEW_LINE_CHARS);

			buffer.append(getEventName());
			buffer.append(Constant.NEW_LINE_CHARS);

			// thread infos
			List<ThreadInfoAdapter> infos = getThreadInfos();
			if (infos != null) {

				buffer.append("thread infos below");
				buffer.append(Constant.NEW_LINE_CHARS);

				int length = infos.size();
				for (int i = 0; i < length; i++) {
					buffer.append(Constant.NEW_LINE_CHARS);
					buffer.append(infos.get(i).toString());
				}
			}

			// 스택 정보
			Throwable thw = getStackInfo();
			if (thw != null) {

				buffer.append("stack infos below");
				buffer.append(Constant.NEW_LINE_CHARS);
				buffer.append(Descripter.makeDescription(thw));
			}

			// The cache is assigned only after every section is appended. If any step throws,
			// description stays null, this call returns null, and the next call tries again.
			description = buffer.toString();

		} catch (Throwable e) {
			// error

		} finally {
			ResourceContext.recycleAppendable(buffer);
		}

		return description;
	}

	/**
	 * JMXThreadEvent Listener
	 */
	abstract public static class Listener extends
			BroadcastEventListenerAdapter<JMXThreadEvent> {

		protected Listener() {
			// The no-argument form passes auto=false to the adapter.
			this(false);
		}

		protected Listener(boolean auto) {
			// Ties the listener to JMXThreadEvent.class and forwards the auto flag to
			// BroadcastEventListenerAdapter.
			super(JMXThreadEvent.class, auto);
		}

	}

}
