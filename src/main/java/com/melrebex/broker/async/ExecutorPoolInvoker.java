/*
 * Registry that maps job classes to the code that runs them. lookupByClass first checks a
 * per-class cache. On a miss it scans the registered invokers in order and caches the first whose
 * target class is assignable from the job class. RunnableInvoker is registered first, so any
 * Runnable resolves to it. Both collections are guarded by mapInvoker's monitor.
 */
package com.melrebex.broker.async;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.util.ArrayMap;

import java.util.ArrayList;

public abstract class ExecutorPoolInvoker<T> {
	final Class<T> clazz;
	
	protected ExecutorPoolInvoker(final Class<T> clazz){
		this.clazz=clazz;
	}
	public final Class getTargetClass(){
		return this.clazz;
	}
	public abstract void invoke(T invoke);

	protected abstract String getDescription(T invoke);
	
	protected ExecutorPoolInvoker instance(){
		return this;
	}
	
	private static final ArrayList<ExecutorPoolInvoker> listInvoker=new ArrayList();
	private static final ArrayMap<Class,ExecutorPoolInvoker> mapInvoker=new ArrayMap();

	static{
		listInvoker.add(new RunnableInvoker());
	}

	@SuppressWarnings("unchecked")
	public static final ExecutorPoolInvoker lookupByInstance(Object invoke){
		return lookupByClass(invoke.getClass());
	}
	@SuppressWarnings("unchecked")
	public static final ExecutorPoolInvoker lookupByClass(Class<?> invoke){
		ExecutorPoolInvoker result=null;
		synchronized(mapInvoker){
			result=(ExecutorPoolInvoker)mapInvoker.get(invoke);
			if(result==null){
				final int len=listInvoker.size();
				for(int i=0;i<len;i++){
					ExecutorPoolInvoker elm=(ExecutorPoolInvoker)listInvoker.get(i);
					Class type=elm.getTargetClass();
					// A class already in the cache keeps its invoker when more invokers are
					// registered later; only removeInvoker evicts entries.
					if(type.isAssignableFrom(invoke)){
						mapInvoker.put(invoke,(result=elm));
						break;
					}
				}
			}
		}
		
		return result;
	}
	public static final void registInvoker(ExecutorPoolInvoker invoker){
		synchronized(mapInvoker){
			// A duplicate is reported through ExceptionGW; if that call returns, the invoker is
			// added a second time.
			if(listInvoker.contains(invoker)){
				ExceptionGW.filterMessage(-1,"duplicate.invoker",new String[]{invoker.getClass().getName()});
			}
			listInvoker.add(invoker);
		}
	}
	public static final void removeInvoker(ExecutorPoolInvoker invoker){
		synchronized(mapInvoker){
			// Repeats until removeByValue returns null, clearing every cached class that maps to
			// this invoker.
			while(mapInvoker.removeByValue(invoker)!=null){}		
			listInvoker.remove(invoker);
		}
	}
}
