/*
 * A management bean exposes kernel service operations by URN: reference lookup, listing external
 * systems, start and stop, attribute updates and method invocation. Each operation hands its work
 * to a static kernel helper or the service context and keeps no state of its own between calls.
 * The validation method registers this object with the JMX root service under BEAN_NAME, using the
 * bind-service-name member, which is declared non-nullable. The generic attribute hooks inherited
 * from the adapter are not used by these operations.
 */
package com.melrebex.broker.kernel.jmx;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.jmx.StandardMBeanAdapter;
import com.melrebex.broker.kernel.ExternalSystemInterfaceService;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.kernel.KernelServiceContext;
import com.melrebex.broker.kernel.KernelServiceDelegatorForManagement;
import com.melrebex.broker.kernel.KernelServiceDelegatorForReference;
import com.melrebex.broker.kernel.KernelServiceDelegatorForSearch;
import com.melrebex.broker.kernel.KernelServiceExtractor;
import com.melrebex.broker.kernel.KernelServiceReference;
import com.melrebex.broker.kernel.serivce.jmx.JMXRootService;
import com.melrebex.broker.lang.ResourceContext;

import java.util.List;

public final class KernelServiceManage extends StandardMBeanAdapter implements KernelServiceManageMBean {

	@Override
	protected Object _getAttribute(String attribute) throws Throwable {
		return null;
	}

	@Override
	protected void _setAttribute(String attribute, Object value)
			throws Throwable {
	}

	public KernelServiceManage() {
		super();
	}

	@Override
	public KernelServiceReference makeKernelServiceReference(String urn,
			boolean child) {
		// The child flag is passed to the reference lookup unchanged.
		return KernelServiceDelegatorForReference.lookupKernelServiceReference(
				urn, child);
	}

	/**
	 * One extractor per bean, typed to ExternalSystemInterfaceService and reused by every
	 * lookupAvailableExternalSystem call.
	 */
	final KernelServiceExtractor<ExternalSystemInterfaceService> exExtractor = new KernelServiceExtractor<ExternalSystemInterfaceService>(
			ExternalSystemInterfaceService.class);

	/**
	 * Collects the service name of each external-system service the extractor returns, in the
	 * order it returns them.
	 */
	public final String[] lookupAvailableExternalSystem() {
		List<String> list = null;

		try {
			List<ExternalSystemInterfaceService> target = exExtractor
					.getServices(null);
			list = ResourceContext.getList();

			for (ExternalSystemInterfaceService service : target) {
				list.add(service.getServiceName());
			}
			// toArray copies the names into a new array sized to the list, so callers get a plain
			// String array.
			return list.toArray(new String[list.size()]);

		} catch (Throwable thw) {
			// Any failure, from the extractor or from a service's getServiceName, is rethrown
			// unchecked with a bundled message and the original cause attached.
			throw new RuntimeException(ResourceContext
					.getBundledMessage("extract.external.system.error"), thw);
		}
	}

	@Override
	public final String startKernelService(String urn) {
		// Returns whatever string the service context produces for the start request.
		return KernelServiceContext.getServiceContext().startService(urn);
	}

	@Override
	public String stopKernelService(String urn) {
		return KernelServiceContext.getServiceContext().stopService(urn);
	}

	@Override
	public final void updateKernelServiceAttribute(String serviceUrn,
			String attributeName, Object value) {
		// The service is resolved by URN before the update, so the management helper receives a
		// service object rather than a name.
		KernelService service = KernelServiceDelegatorForSearch
				.getServiceByURN(serviceUrn);
		KernelServiceDelegatorForManagement.updateServiceAttribute(service,
				attributeName, value);
	}

	@Override
	public Object invokeKernelServiceMethod(String urn, String method,
			Object[] args) {
		// Looks up the service in the same way as the attribute update, then returns the invoked
		// method's result as a plain Object.
		KernelService service = KernelServiceDelegatorForSearch
				.getServiceByURN(urn);
		return KernelServiceDelegatorForManagement.invokeServiceMethod(service,
				method, args);
	}

	@ValidationMethod
	private final void validateKernelServiceManage() throws Throwable {
		// Binds under the fixed BEAN_NAME and exposes only the KernelServiceManageMBean interface,
		// naming the root service given by serviceName.
		JMXRootService.getService().bind(serviceName, BEAN_NAME, this,
				KernelServiceManageMBean.class);
	}

	/**
	 * Names the root service to bind to; the annotation marks it non-nullable.
	 */
	@MemberField(elementName = "bind-service-name", nullable = false)
	private String serviceName = null;
}
