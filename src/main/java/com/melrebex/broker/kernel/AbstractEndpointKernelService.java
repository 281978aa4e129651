/*
 * Base for kernel services that take no children; each instance starts on registration and
 * attaches itself to the given parent, or registers with the service context under a null parent
 * when none is given.
 */
package com.melrebex.broker.kernel;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;

public abstract class AbstractEndpointKernelService extends KernelServiceImpl {

    protected AbstractEndpointKernelService(final KernelService parent, final String name, final String desc) {
        super(true, name, desc);
        this.setStartOnRegist(true);
        if (parent == null) {
            final KernelServiceContext context = KernelServiceContext.getServiceContext();
            context.registService(null, this);
        } else {
            parent.registChildService(this);
        }
    }

    @Override
    protected final void preRegistChildService(final KernelService service) {
        ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("this.is.endpoint.service", this.getClass().getName()));
    }

}
