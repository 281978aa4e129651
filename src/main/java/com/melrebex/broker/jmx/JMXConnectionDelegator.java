package com.melrebex.broker.jmx;

import com.melrebex.broker.lang.CloseAdapter;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ObjectFinalizer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ActionController;
import com.melrebex.broker.util.ArrayDelegator;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.ArrayUtilities;
import com.melrebex.broker.util.TypeConvertUtil;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * <p>
 * 원격 MBeanServerConnection 을 제어하는 delegator class 이다.
 * </p>
 * 
 */
public final class JMXConnectionDelegator extends CloseAdapter implements NotificationListener, NotificationFilter {
	private static final long serialVersionUID = -8165133400479103345L;
	private static final boolean INNER_DEBUG = false;
	/**
	 * Created during class initialisation, before DEFAULT_QUERY_OBJECT_NAME is assigned, so the
	 * private constructor must not read that field.
	 */
	private static final JMXConnectionDelegator localDelegator = new JMXConnectionDelegator();

	public static JMXConnectionDelegator getLocaldelegator() {
		return localDelegator;
	}

	/**
	 * The pattern "*:*" matches every MBean. isConnectionAvailable uses it as a round-trip probe.
	 * It is null if parsing fails.
	 */
	private static final ObjectName DEFAULT_QUERY_OBJECT_NAME = ActionController.doAction(new ActionController.ActionAdapter() {
		public Object action() {
			try {
				return ObjectName.getInstance("*:*");
			} catch (Throwable e) {
				CommonLogGW.error(ResourceContext.getBundledMessage("default.object.name.is.invalid", "*:*"), e);
			}
			return null;
		}
	}, ObjectName.class);

	/**
	 * <p>
	 * 지정된 URI 문자열에 대한 JMX 연결 Delegator 객채를 생성해서 반환한다.
	 * </p>
	 * 
	 * @param url
	 *            URI 문자열
	 * @param loader
	 *            JMX 연결에 사용할 클래스 로더 객채
	 * @return url 에 대한 JMX 위임 Delegator 객채
	 */
	public static final JMXConnectionDelegator create(String url, ClassLoader loader) {
		// Expects "host:port/uri" and splits at the first ':' and the first '/'. For example,
		// "localhost:9999/jmxrmi" gives host "localhost", port 9999 and uri "jmxrmi". A null url
		// throws here, outside the try block.
		int indexPort = url.indexOf(':');
		int indexContext = url.indexOf('/');
		if (indexPort < 0 || indexContext < 0) {
			ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("invalid.url", url));
			return null;
		}
		// A non-numeric port, or a '/' before the ':', throws inside this block, and the method
		// returns null.
		try {
			return new JMXConnectionDelegator(url.substring(0, indexPort),
					Integer.parseInt(url.substring(indexPort + 1, indexContext)), url.substring(indexContext + 1),
					loader);
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable(-1, ResourceContext.getBundledMessage("invalid.url", url), thw);
		}
		return null;
	}

	final String host;
	final int port;
	final String uri;
	final JMXServiceURL url;
	final String desc;
	final Map<String, Object> env;
	final boolean local;
	JMXConnector connector = null;
	MBeanServerConnection connection = null;

	final ArrayMap<ObjectName, Object> beanCache = new ArrayMap<ObjectName, Object>();

	private final ArrayList<JMXConnectionDelegateBroker> brokerCache = new ArrayList<JMXConnectionDelegateBroker>();

	private final ArrayDelegator<NotificationListener> connListeners = new ArrayDelegator<NotificationListener>(
			NotificationListener.class);

	/**
	 * <p>
	 * local vm 의 MBeanServer 참조 객채를 생성한다.
	 * </p>
	 */
	private JMXConnectionDelegator() {
		super(true);
		host = null;
		port = -1;
		uri = null;
		desc = "local-vm";
		url = null;
		env = new ArrayMap<String, Object>();
		local = true;
		// The local delegator keeps the platform server for its whole life and never gets a
		// connector, so connect() returns true at once.
		connection = ManagementFactory.getPlatformMBeanServer();
	}

	/**
	 * <p>
	 * 원격 JMX 서버에 대한 연결 delegator 객채를 생성한다.
	 * </p>
	 * 
	 * @param host
	 *            원격 JMX 서버의 호스트 명
	 * @param port
	 *            원격 JMX 서버의 대상 port 번호
	 * @param uri
	 *            원격 JMX 서버의 대상 접속 uri
	 * @param loader
	 *            원격 객체를 생성할 때 사용될 클래스 로더 객채
	 */
	public JMXConnectionDelegator(String host, int port, String uri, ClassLoader loader) {
		super(false);
		this.host = host;
		this.port = port;
		this.uri = uri;
		// Example: uri "jmxrmi", host "localhost", port 9999 give "jmxrmi@localhost:9999".
		desc = uri.concat("@").concat(host).concat(":").concat(String.valueOf(port));
		// createServiceURL returns null after reporting a failure, which is why getUrlDescription
		// checks for null.
		this.url = JMXUtil.createServiceURL(host, port, uri);
		this.env = new ArrayMap<String, Object>();
		// These standard JMX Remote keys make both protocol-provider lookup and deserialization of
		// remote objects use the given loader.
		this.env.put("jmx.remote.protocol.provider.class.loader", loader);
		this.env.put("jmx.remote.default.class.loader", loader);
		this.local = false;
	}

	/**
	 * <p>
	 * 원격 VM 에서 발생하는 JMX 이벤트를 수신할 NotificationListener 객채를 등록한다.
	 * </p>
	 * 
	 * @param listener
	 *            이벤트 수신 listener 객채
	 */
	public final void addConnectionNotificationListener(NotificationListener listener) {
		// The listener is stored so connect() can re-add it to every new connector. It is attached
		// to the current connector only when one exists.
		this.connListeners.add(listener);
		if (connector == null) {
			return;
		}
		connector.addConnectionNotificationListener(listener, null, null);
	}

	/**
	 * <p>
	 * 원격 VM 에서 발생하는 JMX 이벤트 listener 객채를 해제한다.
	 * </p>
	 * 
	 * @param listener
	 *            해제할 이벤트 수신 listener 객채
	 */
	public final void removeConnectionNotificationListener(NotificationListener listener) {
		this.connListeners.remove(listener);
		if (connector == null) {
			return;
		}
		try {
			// The current connector may never have held this listener, and that case is ignored.
			connector.removeConnectionNotificationListener(listener);
		} catch (ListenerNotFoundException lnfExcep) {
		}
	}

	public final String getUrlDescription() {
		return url == null ? "[NULL]" : url.toString();
	}

	/**
	 * <p>
	 * 설정된 URL 에 대한 원격 JMX 서버 연결을 수행한다. 이 메서드는 원격 JMX 서버 URL 에 대한 가용성을 테스트하는 용도로도
	 * 사용될 수 있다.
	 * </p>
	 * 
	 * @param force
	 *            <tt>true</tt> 가 지정하면 현재 상태가 이미 연결 상태인 경우에도 강제 연결을 시도하며, 연결 상태가 아닌 경우에는 반드시
	 *            재연결을 시도한다.
	 * @return 원격 JMX 서버와의 연결이 성공하거나 이미 재결되어 있다면 <tt>true</tt>
	 */
	public final boolean connect(boolean force) {
		// Without force, an existing connection is reused only after isConnectionAvailable
		// confirms it with a query round trip.
		if (local || (!force && connection != null && isConnectionAvailable())) {
			return true;
		}
		// check valid connection.
		ObjectFinalizer.close(this);
		// Read once so that the success and error events below follow the same availability state.
		boolean flag = JMXEvent.isAvailable();
		// do connect.
		try {
			connector = JMXConnectorFactory.connect(url, env);
			// The delegator registers itself first so FAILED/CLOSED notifications close it. The
			// stored listeners are then re-added, because a new connector has none.
			connector.addConnectionNotificationListener(this, null, null);
			connection = connector.getMBeanServerConnection();
			for (NotificationListener listener : connListeners.get()) {
				connector.addConnectionNotificationListener(listener, null, null);
			}
		} catch (Throwable thw) {
			// Releases a half-opened connector. Failure is reported as false, never thrown.
			ObjectFinalizer.close(this);
			if (flag) {
				JMXEvent.fireClientConnectError(this, thw);
			}
			return false;
		}
		// raise event.
		if (isConnectionAvailable()) {
			if (flag) {
				JMXEvent.fireClientConnectSuccess(this);
			}
			innerOpen();
			return true;
		}
		// not connected.
		ObjectFinalizer.close(this);
		return false;
	}

	/**
	 * <p>
	 * 원격 VM MBeanServer 에 등록된 대상 객체 목록을 refer 객채에 추가한다.
	 * </p>
	 * 
	 * @param query
	 *            질의문
	 * @param refer
	 *            대상 객채를 담을 refer 객채
	 */
	public final void querynames(ObjectName query, Collection<ObjectName> refer) {
		try {
			// On any failure, including a null connection, the error is only logged and nothing is
			// rethrown.
			Set<ObjectName> set = connection.queryNames(query, null);
			for (ObjectName obj : set) {
				refer.add(obj);
			}
		} catch (Throwable thw) {
			CommonLogGW.error(ResourceContext.getBundledMessage("jmx.delegate.connection.check.error"), thw);
		}
	}

	/**
	 * <p>
	 * 원격 VM MBeanServer 에 등록된 대상 객체 목록을 regist 한 후 객채 배열로 반환한다.
	 * </p>
	 * 
	 * @param query
	 *            질의문
	 * @return 질의 결과로 생성된 객체 배열
	 */
	public final ObjectName[] querynames(ObjectName query) throws IOException {
		// Throws NullPointerException when no connection has been set.
		Set<ObjectName> set = connection.queryNames(query, null);
		return set.toArray(new ObjectName[set.size()]);
	}

	/**
	 * <p>
	 * 원격 VM MBeanServer 에 지정된 객체에 대한 등록 여부를 판단한다.
	 * </p>
	 * 
	 * @param object
	 *            체크 대상 객체
	 * @return 원격 VM 에 등록되어 있다면 <tt>true</tt>, 아니면 <tt>false</tt>
	 */
	public final boolean isRegisteredMBean(ObjectName object) {
		try {
			// An IOException is reported as "not registered".
			return connection.isRegistered(object);
		} catch (IOException ioExcep) {
			return false;
		}
	}

	/**
	 * <p>
	 * 원격 VM 의 이벤트 처리를 하기위한 JMXConnectionDelegateBroker 를 등록한다. 이미 등록된
	 * broker 인 경우에는 아무 작업도 수행하지 않는다.
	 * </p>
	 * 
	 * @param broker
	 *            등록 대상 broker
	 */
	public final void registConnectionDelegateBroker(JMXConnectionDelegateBroker broker) {
		synchronized (this.brokerCache) {
			ArrayList<JMXConnectionDelegateBroker> list = this.brokerCache;
			// Duplicates are ignored, so each broker is initialised at most once per created
			// proxy.
			if (list.contains(broker)) {
				return;
			}
			list.add(broker);
		}
	}

	/**
	 * <p>
	 * 등록된 원격 VM 위임 이벤트 broker 를 제거한다.
	 * </p>
	 * 
	 * @param listener
	 *            제거할 broker
	 */
	public final void removeConnectionDelegateBroker(JMXConnectionDelegateBroker listener) {
		synchronized (this.brokerCache) {
			ArrayList<JMXConnectionDelegateBroker> list = this.brokerCache;
			list.remove(listener);
		}
	}

	/**
	 * <p>
	 * 원격 VM MBeanServer 에 등록된 MBean 에 대한 반환타입 지정 proxy 객채를 획득한다. 이미 동일한 object name 검색한 경우에는
	 * cache 된 Proxy 객채를 반환한다.
	 * </p>
	 * 
	 * @param name
	 *            regist 된 이름
	 * @param type
	 *            proxy type
	 * @return 지정 type 으로 생성된 proxy 객채
	 */
	public final <T> T lookupMBean(ObjectName name, Class<T> type) {
		// The result is ignored. The cache is keyed by name only, so a later call with another
		// type gets the proxy built for the first type.
		this.connect(false);
		synchronized (beanCache) {
			Object obj = beanCache.get(name);
			if (obj == null) {
				try {
					// A null result is cached as null and is therefore retried on the next lookup.
					obj = this.newProxyInstance(name, type);
					beanCache.put(name, obj);
				} catch (Throwable thw) {
					ExceptionGW.filterThrowable(-1,
							ResourceContext.getBundledMessage("create.proxy.error", name.toString()), thw);
					return null;
				}
			}
			return (T) obj;
		}
	}

	/**
	 * <p>
	 * {@link MBeanServerInvocationHandler#newProxyInstance(MBeanServerConnection,
	 * ObjectName, Class, boolean)} 을 호출해서 Proxy 객채를 생성한다. 생성된 Proxy 는
	 * casting 된 상태로 반환될 뿐만 아니라 등록된 broker 의 proxy 설정 과 Notification listen 설정을 처리한다.
	 * 
	 * @param objectName
	 *            대상 MBean 이름
	 * @param interfaceClass
	 *            MBean 반환 proxy 타입
	 * @return MBean proxy instance
	 * @throws Throwable
	 *             invocation handler 생성 중 발생 예외
	 */
	@SuppressWarnings("unchecked")
	private final <T> T newProxyInstance(ObjectName objectName, Class<T> interfaceClass) throws Throwable {
		if (this.connection == null) {
			ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("jmx.raw.connection.is.null",
					objectName.toString()));
			return null;
		}
		// An unregistered name is only reported through ExceptionGW, and the proxy is still built
		// if that call returns.
		if (!this.connection.isRegistered(objectName)) {
			ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("unregist.object", objectName.toString()));
		}
		Object obj = MBeanServerInvocationHandler.newProxyInstance(connection, objectName, interfaceClass, false);
		// Each broker registers its listeners and initialises the proxy every time a proxy is
		// created for this name.
		synchronized (this.brokerCache) {
			ArrayList<JMXConnectionDelegateBroker> list = this.brokerCache;
			if (list != null) {
				for (JMXConnectionDelegateBroker broker : list) {
					// notification listener 확인 및 등록.
					NotificationListener[] listener = broker.getNotificationListener(objectName);
					if (listener != null) {
						for (NotificationListener elm : listener) {
							this.connection.addNotificationListener(objectName, elm, null, null);
						}
					}
					// proxy 초기화 및 등록.
					broker.initializeMBeanProxy(objectName, obj);
				}
			}
		}
		// 객체 활성화.
		this.connection.getMBeanInfo(objectName);
		return (T) TypeConvertUtil.convert(obj, interfaceClass, true);
	}

	/**
	 * <p>
	 * 원격 VM 의 ManagementFactory mxbean 를 반환한다.
	 * </p>
	 * 
	 * @throws Throwable
	 */
	@SuppressWarnings("unchecked")
	public final <T> T newPlatformMXBeanProxy(String name, Class<T> type) throws Throwable {
		// Uses the current connection as is, without attempting to connect.
		Object obj = ManagementFactory.newPlatformMXBeanProxy(connection, name, type);
		return (T) obj;
	}

	public final MBeanServerConnection getConnection() {
		return this.connection;
	}

	protected void innerClose() {
		// Cleared for local and remote alike, so every proxy is rebuilt after a close.
		this.beanCache.clear();
		if (this.local) {
			return;
		}
		try {
			connector.close();
		} catch (Throwable thw) {
		} finally {
			// With connector null, the listener add/remove methods skip the connector until the
			// next connect. Close errors are ignored.
			connector = null;
		}
	}

	public final String toString() {
		return desc;
	}

	public void handleNotification(Notification notification, Object handback) {
		if (notification instanceof JMXConnectionNotification) {
			handleJMXConnectionNotification((JMXConnectionNotification) notification);
		} else {
			System.out.println("handle:" + String.valueOf(notification) + "/" + String.valueOf(handback));
		}
	}

	/**
	 * Only these types close the delegator. Other connection notifications are just forwarded or
	 * logged.
	 */
	private static final String[] CLOSE_EVENT_TYPES = { JMXConnectionNotification.FAILED, JMXConnectionNotification.CLOSED };

	private final void handleJMXConnectionNotification(JMXConnectionNotification notification) {
		String type = notification.getType();
		if (ArrayUtilities.findArrayIndex(CLOSE_EVENT_TYPES, type, true) >= 0) {
			ObjectFinalizer.close(this);
		}
		// Broadcast when JMXEvent listeners are accepted, otherwise written to the info log.
		if (JMXEvent.isAvailable()) {
			JMXEvent.fireClientConnectionEvent(this, notification);
		} else {
			String connectionId = notification.getConnectionId();
			String message = notification.getMessage();
			long sequenceNumber = notification.getSequenceNumber();
			Object source = notification.getSource();
			Object userData = notification.getUserData();
			CommonLogGW.info(ResourceContext.getBundledMessage("jmx.connection.notification", type, connectionId,
					message, String.valueOf(sequenceNumber), String.valueOf(source), String.valueOf(userData)));
		}
	}

	/**
	 * Every notification passes this filter.
	 */
	public boolean isNotificationEnabled(Notification notification) {
		return true;
	}

	/**
	 * Local is never probed. Any non-null result, even an empty array, counts as available. An
	 * exception is logged and gives false.
	 */
	private final boolean isConnectionAvailable() {
		if (this.local) {
			return true;
		}
		try {
			ObjectName[] set = querynames(DEFAULT_QUERY_OBJECT_NAME);
			if (set != null) {
				return true;
			}
			return false;
		} catch (Throwable thw) {
			CommonLogGW.error(ResourceContext.getBundledMessage("jmx.delegate.connection.check.error", thw.getMessage(),
					(thw.getCause() == null) ? "ROOT" : thw.getCause().getMessage()));
		}
		return false;
	}

}
