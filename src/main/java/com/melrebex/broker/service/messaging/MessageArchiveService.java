/*
 * Deprecated singleton master service named "archive" whose only declared child type is
 * MessageArchiveChildService. The constructor is private, so the eagerly built static instance
 * from getService is the only one.
 */
package com.melrebex.broker.service.messaging;

import com.melrebex.broker.kernel.AbstractMasterKernelService;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.lang.ResourceContext;

@Deprecated
public final class MessageArchiveService extends AbstractMasterKernelService {
	public static final String SERVICE_NAME = "archive";
	private static final Class<? extends KernelService>[] SERVICE_CHILD_TYPES = new Class[]{ MessageArchiveChildService.class };
	
	private static final MessageArchiveService service = new MessageArchiveService();
	
	public static final MessageArchiveService getService(){
		return service;
	}

	private MessageArchiveService() {
		super(null, SERVICE_NAME, ResourceContext.getBundledMessage("message.archive.master.service.desc"), SERVICE_CHILD_TYPES);
	}
}
