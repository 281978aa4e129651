/*
 * Keeps a single kernel service that holds JMX connection entries in a name-keyed map and finds
 * container child services by name. The constructor registers the local-vm entry, and each
 * JMXConnectionEntryImpl adds itself through registEntry when it is validated. getThreadMXBean
 * resolves a name from that map and hands off to the entry, while lookupEntry goes through a named
 * container and never reads the map.
 */
package com.melrebex.broker.service.jmx;

import com.melrebex.broker.jmx.JMXConnectionDelegator;
import com.melrebex.broker.kernel.AbstractMasterKernelService;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.kernel.SystemResourceMissingException;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.ArrayMap;

import java.lang.management.ThreadMXBean;

/**
 * JMX 연결 대상(entry)과 그 묶음({@link JMXConnectionContainerService})을 관리한다.
 * local vm 의 entry("local-vm")는 항상 등록되어 있다.
 */
public final class JMXConnectionContextService extends AbstractMasterKernelService {
	public static final String SERVICE_NAME = "jmx-connection";

	@SuppressWarnings("unchecked")
	private static final Class<? extends KernelService> SERVICE_CHILD_TYPES[] = new Class[] {
		JMXConnectionContainerService.class
	};

	/**
	 * Created during class initialization, so the constructor, including registration of the local
	 * entry, runs once when the class is first used.
	 */
	private static final JMXConnectionContextService service = new JMXConnectionContextService();

	public static final JMXConnectionContextService getService() {
		return service;
	}

	/**
	 * Built from the delegator returned by JMXConnectionDelegator.getLocaldelegator(), so its name
	 * is that delegator's toString.
	 */
	private final JMXConnectionEntry localEntry = new JMXConnectionEntryImpl(JMXConnectionDelegator.getLocaldelegator());

	/* entries by name */
	private final ArrayMap<String, JMXConnectionEntry> entries = new ArrayMap<String, JMXConnectionEntry>();

	private JMXConnectionContextService() {
		super(null, SERVICE_NAME, ResourceContext.getBundledMessage("jmx.connection.context.service.desc"), SERVICE_CHILD_TYPES);
		// Field initializers run before this body, so localEntry already exists when it is put in
		// the map.
		registEntry(localEntry);
	}

	/**
	 * Guarded by the entries monitor, the same one getThreadMXBean reads under; called from the
	 * constructor and from entry validation.
	 */
	final void registEntry(JMXConnectionEntry entry) {
		synchronized (entries) {
			entries.put(entry.getName(), entry);
		}
	}

	public final JMXConnectionEntry getLocalEntry() {
		return localEntry;
	}

	/**
	 * Throws SystemResourceMissingException instead of returning null when no child of the
	 * container type has that name.
	 */
	public final JMXConnectionContainerService lookupContainer(String containerName) {
		JMXConnectionContainerService container = getChildService(containerName, JMXConnectionContainerService.class);
		if (container == null) {
			throw new SystemResourceMissingException(ResourceContext.getBundledMessage("jmx.connection.container.not.found",
					containerName));
		}
		return container;
	}

	public final JMXConnectionEntry lookupEntry(String containerName, String entryName) {
		return lookupContainer(containerName).lookupEntry(entryName);
	}

	/**
	 * Looks only in the entries map, never in containers; an unknown name throws
	 * SystemResourceMissingException naming this service and the entry. Only the lookup is locked,
	 * and entry.getThreadMXBean, which may connect, runs outside the lock.
	 */
	public final ThreadMXBean getThreadMXBean(String entryName) throws Throwable {
		JMXConnectionEntry entry = null;
		synchronized (entries) {
			entry = entries.get(entryName);
		}
		if (entry == null) {
			throw new SystemResourceMissingException(ResourceContext.getBundledMessage("jmx.connection.entry.not.found",
					SERVICE_NAME, entryName));
		}
		return entry.getThreadMXBean();
	}
}
