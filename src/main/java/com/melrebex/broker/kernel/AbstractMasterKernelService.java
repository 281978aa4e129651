/*
 * Base for kernel services that hold children of listed types. All constructors funnel into the
 * last one, which records the allowed child types and the start flag, then registers with the
 * parent, or directly with the service context when the parent is null.
 */
package com.melrebex.broker.kernel;

public abstract class AbstractMasterKernelService extends KernelServiceImpl {

	/**
	 * Leaves note and keyword null and starts the service on registration.
	 */
	protected AbstractMasterKernelService(final KernelService parent, final String name, final String desc,
			final Class<? extends KernelService>[] types) {
		this(parent, name, desc, null, null, types, true);
	}

	protected AbstractMasterKernelService(final KernelService parent, final String name, final String desc,
			final Class<? extends KernelService>[] types, boolean start) {
		this(parent, name, desc, null, null, types, start);
	}

	protected AbstractMasterKernelService(final KernelService parent, final String name, final String desc,
			final String note, final String keyword, final Class<? extends KernelService>[] types, boolean start) {
		// The superclass takes keyword before note, the reverse of this constructor's parameter
		// order.
		super(true, name, desc, keyword, note);
		this.setChildTypes(types);
		this.setStartOnRegist(start);

		if (parent == null) {
			final KernelServiceContext context = KernelServiceContext.getServiceContext();
			context.registService(null, this);
		} else {
			parent.registChildService(this);
		}
	}
}
