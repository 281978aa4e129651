/*
 * Holds the one shared container of repositories, to which each repository is bound, keyed by its
 * identity id, when it is validated.
 */
package com.melrebex.broker.util.repository;

import com.melrebex.broker.util.AbstractIdentityContainer;

public class RepositoryContext extends AbstractIdentityContainer<IRepository>{
	
	private static final RepositoryContext context = new RepositoryContext();
	
	public static final RepositoryContext getContext(){
		return context;
	}
	
	private RepositoryContext(){
		super();
	}


}
