/*
 * A marker type that adds no members to KernelService. DataSourceMasterService lists it as its
 * child service type.
 */
package com.melrebex.broker.service;

import com.melrebex.broker.kernel.KernelService;

public interface DataSourceService extends KernelService
{
}
