/*
 * Marker interface for kernel services accepted as children of the JMX root.
 */
package com.melrebex.broker.kernel.serivce.jmx;

import com.melrebex.broker.kernel.KernelService;

public interface JMXService extends KernelService {}
