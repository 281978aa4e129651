/*
 * Opens a remote JMX connection over RMI as soon as it is constructed. The given class loader is
 * passed to the connector as both the protocol provider loader and the default loader. Typed MBean
 * proxies are created on that connection. If making a proxy throws, the adapter reconnects once
 * and tries again.
 */
package com.melrebex.broker.jmx;

import com.melrebex.broker.util.ArrayMap;

import java.net.MalformedURLException;
import java.util.Map;

import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * RMI 에이전트 접속을 기술한다.
 * 
 */
public class JMXConnectAdapter {
	
	final String host;
	final int port;
	final String uri;
	final JMXServiceURL url;
	final String desc;
	final Map<String, Object> env;
	
	JMXConnector connector = null;

	/**
	 * JMX 접근 생성자
	 * @param host 접속 호스트명
	 * @param port 접속 포트
	 * @param uri JMX Agent의 MBeanServer 접속 URI 
	 * @param loader 접속에 사용할 ClassLoader
	 */
	public JMXConnectAdapter(String host, int port, String uri, ClassLoader loader) throws Exception {
		this.host = host;
		this.port = port;
		this.uri = uri;
		// Label such as "jmxrmi@localhost:9999".
		desc = uri.concat("@").concat(host).concat(":").concat(String.valueOf(port));
		url = createServiceURL(host, port, uri);
		env = new ArrayMap<String, Object>();
		env.put("jmx.remote.protocol.provider.class.loader", loader);
		env.put("jmx.remote.default.class.loader", loader);
		
		// The connector is shared by every createMBean call and is replaced on reconnect.
		connector = JMXConnectorFactory.connect(url, env);
	}
	
	public final <T> T createMBean(String sName, Class<T> type) throws Throwable {
		return createMBean(new ObjectName(sName), type);
	}
	
	public final <T> T createMBean(ObjectName oName, Class<T> type) throws Throwable {
		try {
			return createInvokerMBean(oName, type);
		} catch (Throwable thw) {
			thw.printStackTrace();
			
			//실패할 경우 한번만 더 재접속 처리하도록 한다.
			connector.close();
			// If the second attempt also throws, the exception propagates to the caller.
			connector = null;
			connector = JMXConnectorFactory.connect(url, env);
			return createInvokerMBean(oName, type);
		}
	}
	
	private final <T> T createInvokerMBean(ObjectName oName, Class<T> type) throws Throwable {
		// Passing false means the proxy does not implement NotificationEmitter.
		return MBeanServerInvocationHandler.newProxyInstance(connector.getMBeanServerConnection(), 
				oName, type, false);
	}
	
	final static JMXServiceURL createServiceURL(String host, int port, String mountPoint) throws MalformedURLException {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("/jndi/rmi://");
		buffer.append(host);
		buffer.append(':');
		buffer.append(String.valueOf(port));
		buffer.append('/');
		buffer.append(mountPoint);
		return new JMXServiceURL("rmi", host, port, buffer.toString());
	}
}
