/*
 * A single master kernel service named "datasource" that declares DataSourceService as its only
 * child service type. Its description text comes from a bundled message key.
 */
package com.melrebex.broker.service;

import com.melrebex.broker.kernel.AbstractMasterKernelService;
import com.melrebex.broker.kernel.KernelService;
import com.melrebex.broker.lang.ResourceContext;

public final class DataSourceMasterService extends AbstractMasterKernelService
{
	public static final String	SERVICE_NAME		= "datasource";

	@SuppressWarnings( "unchecked" )
	private static final Class<? extends KernelService>[]
			SERVICE_CHILD_TYPES	= new Class[] { DataSourceService.class				};

	/**
	 * Created eagerly when the class loads. The private constructor ensures getService always
	 * returns this one instance.
	 */
	private static final DataSourceMasterService	service				= new DataSourceMasterService();

	public static DataSourceMasterService getService()
	{
		return service;
	}

	private DataSourceMasterService()
	{
		super( null, SERVICE_NAME, ResourceContext.getBundledMessage("datasource.master.service.desc"), SERVICE_CHILD_TYPES );
	}
}
