/*
 * When validated, looks up the IoServiceConfigService named by io-service-uri and adds the
 * MessageDelegateService listener at the front of that service's event listener list.
 */
package com.melrebex.broker.service.net;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.kernel.KernelServiceDelegatorForSearch;
import com.melrebex.broker.service.net.core.IoServiceConfigService;

public final class MessageDelegateServiceRegister {
	/**
	 * IoServiceUri must be set before this runs; the field is declared non-nullable.
	 */
	@ValidationMethod
	public final void validateMessageDelegateServiceRegister() {
		IoServiceConfigService service
			= KernelServiceDelegatorForSearch.getServiceByURN(IoServiceUri, IoServiceConfigService.class);
		MessageDelegateService.getService().registDelegateService(service);
	}
	
	@MemberField(elementName="io-service-uri", nullable=false)
	String IoServiceUri = null;
	public final String getIoServiceUri() {
		return IoServiceUri;
	}
	public final void setIoServiceUri(String ioServiceUri) {
		IoServiceUri = ioServiceUri;
	}
}
