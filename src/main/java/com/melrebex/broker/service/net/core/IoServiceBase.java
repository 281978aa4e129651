/*
 * Common base for services that keeps listener registration in an IoServiceListenerSupport, either
 * configured or created during validation.
 */
package com.melrebex.broker.service.net.core;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.digest.DigestLoadingObject;
import com.melrebex.broker.service.net.core.impl.CommonIoServiceListenerSupport;

public abstract class IoServiceBase extends DigestLoadingObject implements IoService {

	@ValidationMethod
	public final void validationIoServiceBase() {
		// Without this default, addListener and removeListener would dereference null when no
		// support is configured, so they rely on validation having run.
		if (listenerSupport == null) {
			listenerSupport = new CommonIoServiceListenerSupport();
		}
	}

	@Override
	public void addListener(IoServiceListener _listener) {
		listenerSupport.addListener(_listener);
	}

	@Override
	public void removeListener(IoServiceListener _listener) {
		listenerSupport.removeListener(_listener);
	}

	@Override
	public final IoServiceListenerSupport getListenerSupport() {
		return listenerSupport;
	}

	@MemberField(elementName = "service-listener-support")
	protected IoServiceListenerSupport listenerSupport = null;
}
