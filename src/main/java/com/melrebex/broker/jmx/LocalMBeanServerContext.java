package com.melrebex.broker.jmx;

import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.Descripter;
import com.melrebex.broker.util.TypeConvertUtil;

import javax.management.ObjectName;

/**
 * <p>
 * LocalVM 의 VM 에서 등록된 MBeanServer 를 저장 관리하는 전용 manager 객채이다.
 * </p>
 * <p>
 * <b>'local'</b>이라는 단어의 의미는 이 class 에서는 {@link java.lang.management.ManagementFactory#getPlatformMBeanServer()}
 * 로 획득한 MBeanServer 뿐만 아니라 framework 사용자가 추가로 생성하는 MBeanServer 객채가 우선순위 대상이다.
 * 일반적으로 이들이 외부의 지정된 MBeanServer 에 등록되는 경우에는 JMX 이벤트가 발생되며, 이를 대상으로 class 파라미터
 * 대상을 조회하거나 노출하는 비지니스 로직을 수행하기 위함이다.
 * </p>
 * 
 */
public final class LocalMBeanServerContext extends JMXEvent.Listener implements JMXServiceConstant {
	private static LocalMBeanServerContext context = null;

	/**
	 * The first call creates the context and registers it as a listener. Bind events broadcast
	 * before that are not recorded.
	 */
	public static final LocalMBeanServerContext getContext() {
		if (context == null) {
			context = new LocalMBeanServerContext();
			BroadcastEventBroker.getInstance().registMessageListener(context);
		}
		return context;
	}

	// server 이름으로 저장 관리 됨.
	private final ArrayMap<String, ArrayMap<ObjectName, Object>> serverMap = new ArrayMap<String, ArrayMap<ObjectName, Object>>();

	private LocalMBeanServerContext() {
	}

	/**
	 * <p>
	 * 지정된 MBeanServer 에 있는 MBean 객체의 Proxy 객채를 반환한다.
	 * </p>
	 * 
	 * @param serverName
	 *            서버 이름. <tt>null</tt> 인 경우에는 platform 용 MBeanServer
	 * @param objectName
	 *            객체 이름
	 * @param type
	 *            casting type
	 * 
	 * @return 검색 결과
	 */
	public final <T> T lookupLocalMXBean(String serverName, String objectName, Class<T> type) {
		// A parse failure is reported through ExceptionGW. If that returns, a null name is looked
		// up.
		return this.lookupLocalMXBean(serverName, JMXUtil.parseObjectName(objectName, true), type);
	}

	/**
	 * <p>
	 * 지정된 MBeanServer 에 있는 MBean 객체의 Proxy 객채를 반환한다.
	 * </p>
	 * 
	 * @param serverName
	 *            서버 이름. <tt>null</tt> 인 경우에는 platform 용 MBeanServer
	 * @param objectName
	 *            객체 이름
	 * @param type
	 *            casting type
	 * 
	 * @return 검색 결과
	 */
	public final <T> T lookupLocalMXBean(String serverName, ObjectName objectName, Class<T> type) {
		// create is false, so lookups never add a server entry.
		ArrayMap<ObjectName, Object> server = lookupServerMap(serverName, false);
		if (server == null) {
			ExceptionGW.filterMessage("cannot find target server", new String[] { serverName });
			return null;
		}
		Object obj = server.get(objectName);
		// casting.
		return TypeConvertUtil.convert(obj, type, true);
	}

	/**
	 * <p>
	 * 등록된 모든 MBeanServer 에 존재하는 지정된 객체를 탐색해서 반환한다.
	 * </p>
	 * 
	 * @param objectName
	 *            탐색 대상 객체
	 * @param type
	 *            반환 객채 casting 타입
	 * @return 타입 강제 변환된 검색 결과
	 */
	public final <T> T lookupLocalMBean(ObjectName objectName, Class<T> type) {
		synchronized (serverMap) {
			// Servers are searched in map order, and the first one holding the name wins.
			for (int i = 0, length = serverMap.size(); i < length; i++) {
				ArrayMap<ObjectName, Object> map = serverMap.getValueByIndex(i);
				Object obj = map.get(objectName);
				if (obj != null) {
					// casting
					return TypeConvertUtil.convert(obj, type, true);
				}
			}
		}
		return null;
	}

	/**
	 * <p>
	 * 지정된 이름으로 등록된 MBeanServer 의 저장소를 검색해서 반환한다.
	 * </p>
	 * 
	 * @param serverName
	 *            서버 등록 이름
	 * @param create
	 *            신규 생성 필요성
	 * @return 서버 저장소, 없고 생성하지 않는 경우에는 <tt>null</tt>
	 */
	private final ArrayMap<ObjectName, Object> lookupServerMap(String serverName, boolean create) {
		synchronized (this.serverMap) {
			// null and the literal PLATFORM_MBEAN_SERVER_NAME share one entry.
			String key = (serverName == null) ? PLATFORM_MBEAN_SERVER_NAME : serverName;
			ArrayMap<ObjectName, Object> server = serverMap.get(key);
			if (server != null || !create) {
				return server;
			}
			// create new server map.
			server = new ArrayMap<ObjectName, Object>();
			serverMap.put(key, server);
			return server;
		}
	}

	protected final void fire(JMXEvent event) {
		// Only TYPE_BIND_MBEAN changes the maps. Other types, including TYPE_UNBIND_MBEAN, leave
		// them as they are.
		switch (event.getType()) {
		case JMXEvent.TYPE_BIND_MBEAN: {
			String sName = event.getStringAttribute(JMXEvent.KEY_DOMAIN_SERVICE_NAME);
			ObjectName oName = event.getTypedAttribute(JMXEvent.KEY_OBJECT_NAME, ObjectName.class);
			Object bean = event.getAttribute(JMXEvent.KEY_MBEAN_INSTANCE);

			// 서버에 저장.
			ArrayMap<ObjectName, Object> server = lookupServerMap(sName, true);
			if (DebugEchoEvent.isEnable()) {
				String message = ResourceContext.getBundledMessage("regist.local.bean",
						Descripter.makeDescription(oName), Descripter.makeDescription(bean));
				DebugEchoEvent.fire(message);
			}
			// A later bind with the same object name replaces the stored bean.
			server.put(oName, bean);
			return;
		}
		default: {
		}
		}

	}
}
