/*
 * A singleton container that resolves an Executor for a model from the model's runtime class. It
 * works through the inherited getInstance method and turns names into targets by appending
 * "Executor".
 */
package com.melrebex.broker.service;

import com.melrebex.broker.model.ExecutableModel;
import com.melrebex.broker.model.Executor;
import com.melrebex.broker.util.ServiceContextContainer;

public final class ExecutorContext extends ServiceContextContainer<Executor>
{
	private static final ExecutorContext	context	= new ExecutorContext();

	public static final ExecutorContext getContext()
	{
		return context;
	}

	private ExecutorContext()
	{
	}

	@Override
	protected final String convertTargetName( String name )
	{
		// Adds a fixed suffix to the given name; for example, "Foo" becomes "FooExecutor".
		return name.concat( "Executor" );
	}

	public final Executor lookup( ExecutableModel model )
	{
		// Uses the model's concrete runtime class, not a declared type. A null model throws
		// NullPointerException at getClass().
		return getInstance( model.getClass() );
	}

	@Override
	protected Class<Executor> getTypeClass()
	{
		return Executor.class;
	}
}
