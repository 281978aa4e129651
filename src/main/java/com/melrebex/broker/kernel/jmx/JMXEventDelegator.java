/*
 * Builds JMXEvent objects describing the outcomes of JMX domain service, registry service and
 * MBean binding operations, and broadcasts them through the singleton BroadcastEventBroker. Each
 * public fire method creates an event of one type, fills string-keyed attributes through the
 * package-private setters, and then passes it to fire. The class keeps no state. Listeners must
 * read the attributes using the same literal keys written here.
 */
package com.melrebex.broker.kernel.jmx;

import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.jmx.JMXEvent;
import com.melrebex.broker.kernel.serivce.jmx.JMXDomainService;
import com.melrebex.broker.kernel.serivce.jmx.JMXRegistryService;

import javax.management.ObjectName;

public final class JMXEventDelegator {

	/**
	 * Asks the shared broker whether it accepts JMXEvent. None of the fire methods check this
	 * themselves, so callers that want to skip building events must call it first.
	 */
	public static final boolean isAvailable(){
		return BroadcastEventBroker.getInstance().isAcceptable(JMXEvent.class);
	}

	public static final void fireDomainServiceRegist(JMXDomainService server){
		JMXEvent event = new JMXEvent(JMXEvent.TYPE_DOMAIN_SERVICE_REGIST);
		setJMXDomainService(event, server);
		fire(event);
	}

	public static final void fireRegistryServiceBindSuccess(JMXRegistryService server){
		JMXEvent event = new JMXEvent(JMXEvent.TYPE_REGISTRY_SERVICE_BIND_SUCCESS);
		setJMXRegistryService(event, server);
		fire(event);
	}

	public static final void fireRegistryServiceBindError(JMXRegistryService server, Throwable thw){
		JMXEvent event = new JMXEvent(JMXEvent.TYPE_REGISTRY_SERVICE_BIND_ERROR);
		setJMXRegistryService(event, server);
		setThrowable(event, thw);
		fire(event);
	}

	public static final void fireRegistryServiceUnbindError(JMXRegistryService server, Throwable thw){
		JMXEvent event = new JMXEvent(JMXEvent.TYPE_REGISTRY_SERVICE_UNBIND_ERROR);
		setJMXRegistryService(event, server);
		setThrowable(event, thw);
		fire(event);
	}

	public static final void fireMBeanBindSuccess(JMXDomainService server, ObjectName mbeanName, Object mbean){
		JMXEvent event = new JMXEvent(JMXEvent.TYPE_BIND_MBEAN);
		setJMXDomainService(event, server);
		setMBean(event, mbeanName, mbean);
		fire(event);
	}

	/**
	 * Posts the same TYPE_BIND_MBEAN type as fireMBeanBindSuccess, with the same attributes.
	 */
	public static final void fireMBeanRebindSuccess(JMXDomainService server, ObjectName mbeanName, Object mbean){
		JMXEvent event = new JMXEvent(JMXEvent.TYPE_BIND_MBEAN);
		setJMXDomainService(event, server);
		setMBean(event, mbeanName, mbean);
		fire(event);
	}

	public static final void fireMBeanUnbindSuccess(JMXDomainService server, ObjectName mbeanName){
		JMXEvent event = new JMXEvent(JMXEvent.TYPE_UNBIND_MBEAN);
		setJMXDomainService(event, server);
		// An unbind still writes KEY_TARGET_MBEAN, with null, so its attribute keys match those of
		// the bind events.
		setMBean(event, mbeanName, null);
		fire(event);
	}

	public static final void fireMBeanBindError(JMXDomainService server, ObjectName mbeanName, Object mbean, Throwable thw){
		JMXEvent event = new JMXEvent(JMXEvent.TYPE_BIND_MBEAN_ERROR);
		setJMXDomainService(event, server);
		setMBean(event, mbeanName, mbean);
		setThrowable(event, thw);
		fire(event);
	}

	/**
	 * Stores the Throwable object itself under KEY_ERROR_STACK, not a rendered stack trace.
	 */
	static final void setThrowable(JMXEvent event, Throwable thw){
		event.setAttribute("KEY_ERROR_STACK", thw);
	}

	static final void setMBean(JMXEvent event, ObjectName mbeanName, Object mbean){
		event.setAttribute("KEY_OBJECT_NAME", mbeanName);
		event.setAttribute("KEY_TARGET_MBEAN", mbean);
	}

	/**
	 * Dereferences server to read its public name, so a null server throws NullPointerException
	 * before any event is fired.
	 */
	static final void setJMXDomainService(JMXEvent event, JMXDomainService server){
		event.setAttribute("KEY_MBEAN_SERVER", server);
		event.setAttribute("KEY_SERVER_NAME", server.getPublicName());
	}

	/**
	 * Records only the address and port; unlike the domain setter, it attaches no service object
	 * to the event.
	 */
	static final void setJMXRegistryService(JMXEvent event, JMXRegistryService server){
		event.setAttribute("KEY_REGISTRY_SERVICE_BIND_ADDRESS", server.getIp());
		event.setAttribute("KEY_BIND_PORT", server.getPort());
	}

	static final void fire(JMXEvent event){
		BroadcastEventBroker.getInstance().broadcast(event);
	}
}
