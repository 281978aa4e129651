/*
 * Marker type for service configurations used by acceptors.
 */
package com.melrebex.broker.service.net.core;

public interface IoAcceptorConfig extends IoServiceConfig {

}
