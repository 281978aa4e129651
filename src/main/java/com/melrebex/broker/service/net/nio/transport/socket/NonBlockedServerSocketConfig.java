/*
 * Acceptor-side configuration that adds nothing to the shared non-blocking service settings.
 */
package com.melrebex.broker.service.net.nio.transport.socket;

import com.melrebex.broker.service.net.nio.NonBlockedIoAcceptorConfig;
import com.melrebex.broker.service.net.nio.NonBlockedIoServiceConfigAdapter;

public final class NonBlockedServerSocketConfig extends NonBlockedIoServiceConfigAdapter implements NonBlockedIoAcceptorConfig {
}
