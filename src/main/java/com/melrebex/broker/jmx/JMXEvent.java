package com.melrebex.broker.jmx;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListenerAdapter;
import com.melrebex.broker.util.ClassConstantsMap;

import javax.management.remote.JMXConnectionNotification;

/**
 * <p>
 * JMX 관련 이벤트 저장용 이벤트 객채.
 * </p>
 * 
 */
public final class JMXEvent extends BroadcastEvent {
	private static final long serialVersionUID = -351151121484997467L;
	public static final int TYPE_REGISTRY_SERVICE_BIND_SUCCESS = 1;
	public static final int TYPE_REGISTRY_SERVICE_BIND_ERROR = 2;
	public static final int TYPE_REGISTRY_SERVICE_UNBIND_SUCCESS = 3;
	public static final int TYPE_REGISTRY_SERVICE_UNBIND_ERROR = 4;
	public static final int TYPE_DOMAIN_SERVICE_REGIST = 5;
	public static final int TYPE_BIND_MBEAN = 6;
	public static final int TYPE_UNBIND_MBEAN = 7;
	public static final int TYPE_CLIENT_CONNECT_SUCCESS = 8;
	public static final int TYPE_CLIENT_CONNECT_ERROR = 9;
	public static final int TYPE_CLIENT_CONNECTION_NOTIFICATION = 10;
	public static final int TYPE_BIND_MBEAN_ERROR = 11;
	public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(JMXEvent.class, "TYPE_");
	public static final String KEY_DOMAIN_SERVICE_NAME = "KEY_SERVER_NAME";
	public static final String KEY_DOMAIN_SERVICE_INSTANCE = "KEY_MBEAN_SERVER";
	public static final String KEY_REGISTRY_SERVICE_BIND_ADDRESS = "KEY_REGISTRY_SERVICE_BIND_ADDRESS";
	public static final String KEY_REGISTRY_SERVICE_BIND_PORT = "KEY_BIND_PORT";
	public static final String KEY_ERROR_STACK = "KEY_ERROR_STACK";
	public static final String KEY_OBJECT_NAME = "KEY_OBJECT_NAME";
	public static final String KEY_MBEAN_INSTANCE = "KEY_TARGET_MBEAN";
	public static final String KEY_CONNECTION_DELEGATOR = "KEY_CONNECTION_DELEGATOR";
	public static final String KEY_CONNECTION_NOTIFICATION = "KEY_CONNECTION_NOTIFICATION";

	public static final String getEventName(int caseValue) {
		return CONSTANT_MAP.getConstantName(caseValue);
	}

	/**
	 * <p>
	 * 시스템의 Broadcaster 가 JMX 이벤트를 event 수신 가능한 상태인지 확인한다.
	 * </p>
	 * 
	 * @return 수신 가능한 상태이면 <tt>true</tt>, 아니면 <tt>false</tt>
	 */
	public static final boolean isAvailable() {
		return BroadcastEventBroker.getInstance().isAcceptable(JMXEvent.class);
	}

	/**
	 * <p>
	 * 대상 delegator 객채가 원격 연결에 성공했음을 전송한다.
	 * </p>
	 * 
	 * @param delegator
	 *            대상 JMX delegator
	 */
	public static final void fireClientConnectSuccess(JMXConnectionDelegator delegator) {
		JMXEvent event = new JMXEvent(TYPE_CLIENT_CONNECT_SUCCESS);
		setJMXConnectionDelegator(event, delegator);
		fire(event);
	}

	/**
	 * <p>
	 * 대상 delegator 객채가 원격 연결에 실패했음을 전송한다.
	 * </p>
	 * 
	 * @param delegator
	 *            대상 JMX delegator
	 * @param thw
	 *            실패 원인 예외
	 */
	public static final void fireClientConnectError(JMXConnectionDelegator delegator, Throwable thw) {
		JMXEvent event = new JMXEvent(TYPE_CLIENT_CONNECT_ERROR);
		setJMXConnectionDelegator(event, delegator);
		setThrowable(event, thw);
		fire(event);
	}

	/**
	 * <p>
	 * 대상 delegator 객채로부터 수신한 JMXConnectionNotification 연결 이벤트를 재전송한다.
	 * </p>
	 * 
	 * @param delegator
	 *            대상 JMX delegator
	 * @param notification
	 *            원격 연결 notification 객채
	 */
	public static final void fireClientConnectionEvent(JMXConnectionDelegator delegator,
			JMXConnectionNotification notification) {
		JMXEvent event = new JMXEvent(TYPE_CLIENT_CONNECTION_NOTIFICATION);
		setJMXConnectionDelegator(event, delegator);
		setConnectionNotification(event, notification);
		fire(event);
	}

	static final void setConnectionNotification(JMXEvent event, JMXConnectionNotification notification) {
		event.setAttribute(KEY_CONNECTION_NOTIFICATION, notification);
	}

	static final void setThrowable(JMXEvent event, Throwable thw) {
		event.setAttribute(KEY_ERROR_STACK, thw);
	}

	static final void setJMXConnectionDelegator(JMXEvent event, JMXConnectionDelegator delegator) {
		event.setAttribute(KEY_CONNECTION_DELEGATOR, delegator);
	}

	static final void fire(JMXEvent event) {
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	/**
	 * <p>
	 * JMX Event 전용 message 처리 객체. jmx 이벤트 수신을 위한 message listener 제작시 이 class 를 상속하여
	 * 구현한다.
	 * </p>
	 */
	public abstract static class Listener extends BroadcastEventListenerAdapter<JMXEvent> {
		/**
		 * <p>
		 * 기본 생성자.
		 * </p>
		 */
		protected Listener() {
			this(false);
		}

		/**
		 * <p>
		 * auto-start 처리를 포함하는 생성자.
		 * </p>
		 * 
		 * @param auto
		 *            message brocker 가 시작될 때 해당 리스너도 함께 실행 <tt>true</tt>, 아니면
		 *            <tt>false</tt>
		 */
		protected Listener(boolean auto) {
			super(JMXEvent.class, auto);
		}
	}

	public JMXEvent() {
	}

	public JMXEvent(int type) {
		super(type);
	}

	/**
	 * <p>
	 * 이벤트 class 타입을 반환한다.
	 * </p>
	 * 
	 * @return JMXEvent class
	 */
	@Override
	protected Class<? extends BroadcastEvent> getEventClassType() {
		return JMXEvent.class;
	}

	public String getEventName() {
		return getEventName(getType());
	}
}
