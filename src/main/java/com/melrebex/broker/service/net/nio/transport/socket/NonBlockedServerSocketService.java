/*
 * Binds one server socket configuration on the acceptor of a named container when the service
 * starts, and unbinds it when the service stops. Validation must run before start: it resolves the
 * container by name through the root service and registers this service as the container's child.
 * Only after that is the container field set for doStart and doStop to use.
 */
package com.melrebex.broker.service.net.nio.transport.socket;

import com.melrebex.broker.annotation.MemberField;
import com.melrebex.broker.annotation.ValidationMethod;
import com.melrebex.broker.kernel.KernelServiceImpl;
import com.melrebex.broker.service.net.core.IoServiceConfig;
import com.melrebex.broker.service.net.core.IoServiceConfigService;

public final class NonBlockedServerSocketService extends KernelServiceImpl implements IoServiceConfigService {
	/**
	 * Stays null until validateNonBlockedServerSocketService resolves it.
	 */
	NonBlockedServerSocketContainer container = null;
    
    @Override
    protected void doStart() throws Throwable {
        // Binding happens before super.doStart, so a bind failure leaves doStart before the parent
        // start logic runs.
        container.acceptor.bind(config);
        
        super.doStart();
    }
    
    @Override
    protected void doStop() throws Throwable {
        container.acceptor.unbind(config);
        super.doStop();
    }
    
    @Override
    protected void doDestroy() {
        // Releases the config before the parent's destroy logic runs.
        config.destroy();
        super.doDestroy();
    }
    
    @Override
    public IoServiceConfig getServiceConfig() {
        return this.config;
    }
    
    @ValidationMethod
    public final void validateNonBlockedServerSocketService(){
        NonBlockedServerSocketRootService rootService = NonBlockedServerSocketRootService.getService();
        this.container = rootService.lookupContainerService(this.containerServiceName);
        this.container.registChildService(this);
    }
    
    /**
     * Required: names the root service child that hosts this socket.
     */
    @MemberField(elementName="container-service-name", nullable=false)
    String containerServiceName = null;
    public final String getContainerServiceName(){
        return this.containerServiceName;
    }
    
    public final void setContainerServiceName(String containerServiceName){
        this.containerServiceName = containerServiceName;
    }
    
    @MemberField(elementName="config", nullable=false)
    NonBlockedServerSocketConfig config = null;
    public final NonBlockedServerSocketConfig getConfig(){
        return this.config;
    }
    
    public final void setConfig(NonBlockedServerSocketConfig config){
        this.config = config;
    }
}
