/*
 * Callbacks told when a service becomes active or inactive, along with the config involved.
 */
package com.melrebex.broker.service.net.core;

public interface IoServiceListener {

	void serviceActivated(IoService service, IoServiceConfig serviceConfig);

	void serviceDeactivated(IoService service, IoServiceConfig serviceConfig);

}
