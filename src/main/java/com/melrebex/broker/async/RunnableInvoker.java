/*
 * Runs a Runnable job directly on the calling worker thread, and describes the job with its
 * toString.
 */
package com.melrebex.broker.async;

public final class RunnableInvoker extends ExecutorPoolInvoker<Runnable>{
	RunnableInvoker(){
		super(Runnable.class);
	}
	protected String getDescription(Runnable target){
		return target.toString();
	}
	public final void invoke(Runnable target){
		target.run();
	}
}
