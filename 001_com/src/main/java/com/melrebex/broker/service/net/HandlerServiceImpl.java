package com.melrebex.broker.service.net;

import com.melrebex.broker.kernel.KernelServiceImpl;

public abstract class HandlerServiceImpl extends KernelServiceImpl implements MessageDelegator {
	protected HandlerServiceImpl() {}
}
