/*
 * Tracks bound socket services in a ConcurrentHashMap from SocketServiceInfo to config, while
 * subclasses open and close the server sockets. bind registers the config, binds, then fires
 * serviceActivated. unbind removes it, unbinds, then fires serviceDeactivated. getServiceConfigFor
 * answers lookups by service info.
 */
package com.melrebex.broker.service.net.transport.socket;

import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.service.net.core.IoAcceptorAdapter;
import com.melrebex.broker.service.net.core.IoAcceptorConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * acceptor of socket services: keeps the bound configs by their service info
 */
public abstract class SocketIoAcceptorAdapter<CONFIG extends IoAcceptorConfig> extends IoAcceptorAdapter<CONFIG> {

	/**
	 * Binding a second config with an equal info replaces the first one in the map.
	 */
	final ConcurrentHashMap<SocketServiceInfo, CONFIG> configs = new ConcurrentHashMap<SocketServiceInfo, CONFIG>();

	protected abstract void bindServerSocket(CONFIG config, SocketServiceInfo info) throws Throwable;

	protected abstract void unbindServerSocket(CONFIG config, SocketServiceInfo info) throws Throwable;

	@Override
	public final void bind(CONFIG config) throws IOException {
		SocketServiceInfo info = (SocketServiceInfo) config.getServiceInfo();
		// registered first: a connection may be accepted before bindServerSocket returns
		configs.put(info, config);
		try {
			bindServerSocket(config, info);
		} catch (Throwable thw) {
			// On failure the entry is removed and the Throwable is wrapped in an IOException, so
			// serviceActivated is not fired.
			configs.remove(info);
			throw new IOException(ResourceContext.getBundledMessage("bind.error", info.toString()), thw);
		}
		getListenerSupport().serviceActivated(this, config);
	}

	@Override
	public final void unbind(CONFIG config) {
		SocketServiceInfo info = (SocketServiceInfo) config.getServiceInfo();
		// Removed before unbinding, so lookups stop finding it even when unbindServerSocket fails;
		// that failure is logged and serviceDeactivated is skipped.
		configs.remove(info);
		try {
			unbindServerSocket(config, info);
		} catch (Throwable thw) {
			CommonLogGW.error(ResourceContext.getBundledMessage("unbind.error", info.toString()), thw);
			return;
		}
		getListenerSupport().serviceDeactivated(this, config);
	}

	@Override
	public final void unbindAll() {
		// Iterates a copy because each unbind removes its entry from the map.
		for (CONFIG config : new ArrayList<CONFIG>(configs.values())) {
			unbind(config);
		}
	}

	@Override
	public final IoAcceptorConfig getServiceConfigFor(Object info) {
		// Returns null for an info that is not bound.
		return configs.get(info);
	}
}
