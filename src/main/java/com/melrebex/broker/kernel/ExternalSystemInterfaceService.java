/*
 * Marker interface for kernel services; it declares nothing beyond KernelService.
 */
package com.melrebex.broker.kernel;

public interface ExternalSystemInterfaceService extends KernelService
{
}
