/*
 * Shared registry of IValueFinderContext strategies and the class loader they use. Contexts are
 * kept sorted by ascending priority. extractValueFinder asks each one in that order and returns
 * the first non-null result, so a null from a context means it does not handle that value. The
 * class loader defaults to this class's loader until setClassLoader replaces it.
 */
package com.melrebex.broker.util.convertor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ValueFinderContext {

	private static ValueFinderContext context = null;
	/**
	 * Created lazily on the first call.
	 */
	public final static ValueFinderContext getContext(){
		if(context == null){
			context = new ValueFinderContext();
		}
		return context;
	}
	
	ClassLoader classLoader = ValueFinderContext.class.getClassLoader();
	final List<IValueFinderContext> finderContext = new ArrayList<IValueFinderContext>(); 
	
	private final Comparator<IValueFinderContext> contextComparator = new Comparator<IValueFinderContext>(){

		@Override
		public final int compare(IValueFinderContext o1, IValueFinderContext o2) {
			// Lower priority sorts first, so CommonValueFinderContext (0) is asked before
			// BaseOnTypeFinder (Integer.MAX_VALUE).
			return o1.getPriority() - o2.getPriority();
		}
	};
	
	private ValueFinderContext(){}
	
	public void setClassLoader(ClassLoader classLoader){
		this.classLoader = classLoader;
	}
	
	public final Class<?> loadClass(String className) throws ClassNotFoundException{
		return classLoader.loadClass(className);
	}
	
	public final void addValueFinderContext(IValueFinderContext elm){
		if(elm == null){
			return;
		}
		synchronized (finderContext) {
			// setContext runs before the duplicate check, so re-adding an element still binds it
			// to this context.
			elm.setContext(this);
			if(finderContext.contains(elm)){
				return;
			}
			finderContext.add(elm);
			// Re-sorting after each add keeps the list in priority order for extractValueFinder.
			Collections.sort(finderContext, contextComparator);
		}
	}
	
	public final Object extractValueFinder(String value, Class targetClass){
		List<IValueFinderContext> list = this.finderContext;
		for(int i=0, length=list.size(); i<length; i++){
			IValueFinderContext ctx =  list.get(i);
			Object obj = ctx.extractValue(value, targetClass);
			if(obj!=null){
				return obj;
			}
		}
		// Reached when no context produced a value.
		return null;
	}
}
