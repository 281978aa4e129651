/*
 * Singleton master service named "nioClient" under the net master service; its children are client
 * socket containers. Containers register with it during validation, and client services find their
 * container by name through lookupContainerService.
 */
package com.melrebex.broker.service.net.nio.transport.socket;

import com.melrebex.broker.kernel.AbstractMasterKernelService;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.service.net.NetChildService;
import com.melrebex.broker.service.net.NetMasterService;

public final class NonBlockedClientSocketRootService extends AbstractMasterKernelService implements NetChildService {
	public static final String SERVICE_NAME = "nioClient";

	// 자식 서비스 타입
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static final Class<? extends KernelService>[] SERVICE_CHILD_TYPES = (Class<? extends KernelService>[]) new Class[] {
		NonBlockedClientSocketContainer.class
	};

    /**
     * Created eagerly when the class loads, so getService always returns this one instance.
     */
    private static final NonBlockedClientSocketRootService service = new NonBlockedClientSocketRootService();

    public final static NonBlockedClientSocketRootService getService(){
    	return service;
    }

    private NonBlockedClientSocketRootService() {
    	super(
    			NetMasterService.getService(),
    			SERVICE_NAME,
    			ResourceContext.getBundledMessage("net.bio.client.socket.master.service.desc"),
    			SERVICE_CHILD_TYPES
    			);
	}

    /**
     * 컨테이너 이름을 가진 서비스를 찾는다.
     * @param name
     * @return
     */
    public final NonBlockedClientSocketContainer lookupContainerService(String name){
    	KernelService service = getChildService(name);
    	// An unknown name is passed to ExceptionGW.filterMessage. If that call returns, the null
    	// is cast and returned to the caller.
    	if(service == null)
    		ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("cannot.find.container.service", name));

    	return (NonBlockedClientSocketContainer)service;
    }
}
