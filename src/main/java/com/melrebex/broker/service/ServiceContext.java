/*
 * Holds a single CombinedClassLoader shared by the whole process. Other class loaders can be
 * merged into it through mergeClassLoader, and every caller of getClassLoader receives the same
 * combined loader.
 */
package com.melrebex.broker.service;

import com.melrebex.broker.lang.CombinedClassLoader;

public final class ServiceContext
{
	private static final ServiceContext	context		= new ServiceContext();

	public static final ServiceContext getContext()
	{
		return context;
	}

	/**
	 * Constructed over the loader that loaded ServiceContext. Later merges add to this same
	 * instance and never replace it.
	 */
	private final CombinedClassLoader	classLoader	= new CombinedClassLoader( ServiceContext.class.getClassLoader() );

	private ServiceContext()
	{
	}

	public final CombinedClassLoader getClassLoader()
	{
		return classLoader;
	}

	public final void mergeClassLoader( ClassLoader classLoader )
	{
		this.classLoader.merge( classLoader );
	}
}
