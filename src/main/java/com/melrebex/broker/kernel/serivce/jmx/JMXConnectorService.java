/*
 * Singleton master service placed under the JMX root service, whose only child type is
 * JMXConnectorNode. Nodes register themselves here during their own validation and are later found
 * by name through lookup.
 */
package com.melrebex.broker.kernel.serivce.jmx;

import com.melrebex.broker.kernel.AbstractMasterKernelService;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.lang.ResourceContext;

public final class JMXConnectorService extends AbstractMasterKernelService implements JMXService {
	public static final String SERVICE_NAME = "remote-connector";
	
	@SuppressWarnings("unchecked")
	private static final Class<? extends KernelService> SERVICE_CHILD_TYPES[] = new Class[] {
		JMXConnectorNode.class
	};
	
	private static final JMXConnectorService service = new JMXConnectorService();
	public static final JMXConnectorService getService() {
		return service;
	}
	
	private JMXConnectorService() {
		super(JMXRootService.getService(), SERVICE_NAME, ResourceContext.getBundledMessage("jmx.remote.connector.master.service.desc"), SERVICE_CHILD_TYPES);
	}
	
	/**
	 * Returns the child with that name, typed as JMXConnectorNode, as resolved by getChildService.
	 */
	public final JMXConnectorNode lookup(String jmxConnectorNodeName) {
		return getChildService(jmxConnectorNodeName, JMXConnectorNode.class);
	}
}
