/*
 * Server-side service that binds endpoints per configuration, starts or stops accepting, and finds
 * the configuration that matches given endpoint information.
 */
package com.melrebex.broker.service.net.core;

import java.io.IOException;

public interface IoAcceptor<CONFIG extends IoAcceptorConfig> extends IoService {

	void bind(CONFIG acceptorConfig) throws IOException;

	void unbind(CONFIG acceptorConfig);

	void unbindAll();

	void startAccept();

	void stopAccept();

	IoAcceptorConfig getServiceConfigFor(Object info);
}
