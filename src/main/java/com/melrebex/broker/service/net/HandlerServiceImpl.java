/*
 * Base for kernel services that receive delegated messages; its validation hook registers each
 * instance as a child of MessageDelegateService.
 */
package com.melrebex.broker.service.net;

import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.kernel.KernelServiceImpl;

public abstract class HandlerServiceImpl extends KernelServiceImpl implements MessageDelegator {
	protected HandlerServiceImpl() {}

	@ValidationMethod
	private final void validateHandlerServiceImpl() {
		MessageDelegateService.getService().registChildService(this);
	}
}
