/*
 * Kernel service wrapping one MBean server, optionally exposed through a JMX connector server at a
 * service URL. Start creates and starts that connector server only when a URL exists, and stop
 * stops it. Bind and unbind register and unregister MBeans on the wrapped server. They fire
 * JMXEventDelegator events when it is available and send failures to ExceptionGW.
 */
package com.melrebex.broker.kernel.serivce.jmx;

import com.melrebex.broker.jmx.JMXServiceConstant;
import com.melrebex.broker.kernel.KernelServiceImpl;
import com.melrebex.broker.kernel.jmx.JMXEventDelegator;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ArrayMap;

import java.lang.management.ManagementFactory;
import java.util.Map;

import javax.management.DynamicMBean;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

public final class JMXDomainService extends KernelServiceImpl implements JMXServiceConstant {
	/**
	 * Shared instance stored by JMXRootService under "~local~mbean~". It wraps the platform MBean
	 * server with a null URL, so start and stop skip the connector server.
	 */
	public static final JMXDomainService DEFAULT_LOOPBACK_SERVICE = new JMXDomainService();
	
	private JMXDomainService() {
		this("~local~mbean~", null, "~local~mbean~", ManagementFactory.getPlatformMBeanServer(), JMXDomainService.class.getClassLoader());
	}
	
	/**
	 * Both class-loader keys in the connector environment get the same loader, so protocol
	 * providers and default deserialization resolve classes from it. Start-on-register is off, so
	 * the owner must call start explicitly.
	 */
	protected JMXDomainService(String publicName, JMXServiceURL url, String serviceName, MBeanServer mbeanServer, ClassLoader classLoader) {
		super(false, serviceName, ResourceContext.getBundledMessage("jmx.registry.service.desc"));
		this.publicName = publicName;
		this.connectorEnvironment = new ArrayMap<String, Object>();
		this.connectorEnvironment.put("jmx.remote.protocol.provider.class.loader", classLoader);
		this.connectorEnvironment.put("jmx.remote.default.class.loader", classLoader);
		this.url = url;
		this.mbeanServer = mbeanServer;
		setStartOnRegist(false);
	}
	
	final String publicName;
	final Map<String, Object> connectorEnvironment;
	private final JMXServiceURL url;
	final MBeanServer mbeanServer;
	private JMXConnectorServer cs;
	
	@Override
	protected void doStart() throws Throwable {
		if(url != null) {
			// Only a failure in cs.start is caught and logged. A failure while creating the
			// connector server propagates out of doStart.
			cs = JMXConnectorServerFactory.newJMXConnectorServer(url, connectorEnvironment, mbeanServer);	
			try {
				cs.start();
				CommonLogGW.info(ResourceContext.getBundledMessage("jmx.domain.bind.success", String.valueOf(url), String.valueOf(cs)));
			} catch (Throwable e) {
				CommonLogGW.error(ResourceContext.getBundledMessage("jmx.domain.bind.error", String.valueOf(url), String.valueOf(cs)), e);;
			}
		}
		
		super.doStart();
	}

	@Override
	protected void doStop() throws Throwable {
		if(url != null) {
			if(cs != null) {
				cs.stop();
				cs = null;
			}
		}
		super.doStop();
	}

	final void unbind(ObjectName objectName) {
		try {
			mbeanServer.unregisterMBean(objectName);
			if(JMXEventDelegator.isAvailable()) {
				JMXEventDelegator.fireMBeanUnbindSuccess(this, objectName);
			}
		} catch (Throwable e) {
			ExceptionGW.filterThrowable(131071, ResourceContext.getBundledMessage("mbean.unregist.error", objectName.toString()), e);
		}
	}	
	
	/**
	 * An already registered name is left as it is: nothing is registered, yet a rebind event is
	 * fired with the new impl. Otherwise a DynamicMBean is registered directly, and any other
	 * object is wrapped in a StandardMBean over mxBeanInf. That wrapping throws if the object does
	 * not implement the interface.
	 */
	final void bind(ObjectName objectName, Object mbeanImpl, Class mxBeanInf) {
		try {
			if(mbeanServer.isRegistered(objectName)) {
				CommonLogGW.info(ResourceContext.getBundledMessage("already.regist.unbind.first", objectName.toString()));
				if(JMXEventDelegator.isAvailable()) {
					JMXEventDelegator.fireMBeanRebindSuccess(this, objectName, mbeanImpl);
				}
			} else {
				mbeanServer.registerMBean(mbeanImpl instanceof DynamicMBean ? mbeanImpl : new StandardMBean(mbeanImpl, mxBeanInf), objectName);
				if(JMXEventDelegator.isAvailable()) {
					JMXEventDelegator.fireMBeanBindSuccess(this, objectName, mbeanImpl);
				}
			}					
		} catch (Throwable e) {
			if(JMXEventDelegator.isAvailable()) {
				JMXEventDelegator.fireMBeanBindError(this, objectName, mbeanImpl, e);
			}
			ExceptionGW.filterThrowable(131071, ResourceContext.getBundledMessage("mbean.regist.error", objectName.toString(), String.valueOf(mbeanImpl)), e);
		}
	}	
	
	public final String getPublicName() {
		return publicName;
	}
	
	public final MBeanServer getMbeanServer() {
		return mbeanServer;
	}
	
	/**
	 * The parent is a JMXRegistryService for instances created by
	 * JMXRegistryService.bindMBeanServer.
	 */
	public final JMXRegistryService getJMXRegistryService() {
		return (JMXRegistryService)getParentService();
	}
}
