/*
 * Broadcast event for one pool lifecycle step, carrying the pool, the worker thread, the job and
 * an optional throwable as named attributes. fire builds the event and passes it to the shared
 * BroadcastEventBroker. Callers check isAvailable first, so no event object is built when the
 * broker accepts no ExecutorPoolEvent. The shorter fire overloads fill the missing arguments with
 * null.
 */
package com.melrebex.broker.async;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListenerAdapter;
import com.melrebex.broker.util.ClassConstantsMap;

public final class ExecutorPoolEvent  extends BroadcastEvent{
	private static final long serialVersionUID=-2012566112390114952L;
	private static final Class CLAZZ=ExecutorPoolEvent.class;
	
	public static final int TYPE_NEW_THREAD_CREATE = 1;//create thread
	public static final int TYPE_JOB_THREAD_EXHAUSTED = 2;//job가 실행될 수 없다.
	public static final int TYPE_SEVICE_STARTING = 3;//service starting
	public static final int TYPE_SEVICE_STARTED = 4;//service started
	public static final int TYPE_EXECUTOR_START = 5;//executor start;
	public static final int TYPE_EXECUTOR_END = 6;//executor end
	public static final int TYPE_EXECUTOR_DISPATCH_START = 7;//executor dispatch start
	public static final int TYPE_EXECUTOR_DISPATCH_END = 8;//executor dispatch end;

	/**
	 * Maps each TYPE_ code back to its constant name, which getEventName uses to label an event.
	 */
	public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(ExecutorPoolEvent.class,"TYPE_");
	
	public static final String getEventName(final int caseValue){
		return (String) CONSTANT_MAP.getConstantName(caseValue);
	}
	public String getEventName(){
		return getEventName(this.getType());
	}

	public static final void fire(final int type,final ExecutorPool service,final Thread thread,final Object job){
		fire(type,service,thread,job,null);
	}
	public static final void fire(final int type,final ExecutorPool service){
		fire(type,service,null,null,null);
	}

	public static final void fire(final int type,final ExecutorPool service,final Thread thread,final Object job,final Throwable stack){
		BroadcastEventBroker.getInstance().broadcast(
			new ExecutorPoolEvent( type, service, thread, job, stack)
		);
	}

	/**
	 * Asks the broker whether it currently accepts this event class; ExecutorPool checks this
	 * before every fire.
	 */
	public static final boolean isAvailable(){
		return BroadcastEventBroker.getInstance().isAcceptable(CLAZZ);
	}

	private static final String KEY_SERVICE="KEY_SERVICE";
	private static final String KEY_THREAD="KEY_THREAD";
	private static final String KEY_JOB="KEY_JOB";
	private static final String KEY_STACK="KEY_STACK";
	
	public ExecutorPoolEvent(){
	}
	
	/**
	 * Used only by fire: the type code goes to BroadcastEvent, and the four values become
	 * attributes under the private keys above.
	 */
	private ExecutorPoolEvent(final int type,final ExecutorPool service,final Thread thread,final Object job,final Throwable stack){
		super(type);
		this.setAttribute(KEY_SERVICE,service);
		this.setAttribute(KEY_THREAD,thread);
		this.setAttribute(KEY_JOB,job);
		this.setAttribute(KEY_STACK,stack);
	}

	protected Class<? extends BroadcastEvent> getEventClassType(){
		return CLAZZ;
	}
	public final ExecutorPool getService(){
		return (ExecutorPool)this.getTypedAttribute(KEY_SERVICE,ExecutorPool.class);
	}
	public final Thread getThread(){
		return (Thread)this.getTypedAttribute(KEY_THREAD,Thread.class);
	}
	public final Object getJob(){
		return this.getAttribute(KEY_JOB);
	}
	public final Throwable getStack(){
		return (Throwable)this.getTypedAttribute(KEY_STACK,Throwable.class);
	}
	/**
	 * Base class for listeners bound to this event class; the no-argument form passes mode false
	 * to the adapter.
	 */
	public static abstract class Listener extends BroadcastEventListenerAdapter<ExecutorPoolEvent>{
		protected Listener(){
			this(false);
		}
		protected Listener(final boolean mode){
			super(ExecutorPoolEvent.class,mode);
		}
	}

}
