/*
 * Builds and broadcasts thread lifecycle events through the BroadcastEventBroker singleton. Each
 * static fire method creates an event with one of the six THREAD_ type codes, attaches attributes
 * under the KEY_ names and broadcasts it. Start and end carry the Thread and its id, and terminate
 * carries a ThreadInfo and its id. Registered, running and removed carry a Long id, and the last
 * two also carry an attribute map. Listeners subclass the nested Listener to receive these events,
 * and getEventName turns a type code back into its constant name.
 */
package com.melrebex.broker.lang;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListenerAdapter;
import com.melrebex.broker.util.ClassConstantsMap;
import com.melrebex.broker.util.SequenceMap;

import java.lang.management.ThreadInfo;

public final class ThreadFactoryEvent extends BroadcastEvent {
    
	private static final long serialVersionUID = -7404213731517419403L;
	public static final Class CLAZZ = ThreadFactoryEvent.class;

    public static final int THREAD_START = 1;
    public static final int THREAD_END = 2;
    public static final int THREAD_TERMINATE= 3;
    
    public static final int THREAD_REGISTERED= 4;
    public static final int THREAD_RUNNING= 5;
    public static final int THREAD_REMOVED= 6;
    
    /**
     * Resolves type codes to names for getEventName; it is built from this class with the THREAD_
     * prefix.
     */
    public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(ThreadFactoryEvent.class, "THREAD_");
    
    public static final String getEventName(int type){
        return CONSTANT_MAP.getConstantName(type);
    }
    
    public static final String KEY_THREAD = "KEY_THREAD";
    public static final String KEY_THREAD_ID = "KEY_THREAD_ID";
    public static final String KEY_THREAD_INFO = "KEY_THREAD_INFO";
    public static final String KEY_THREAD_ATTR_MAP = "KEY_THREAD_ATTR_MAP";
    public static final String KEY_THREAD_ATTR = "KEY_THREAD_ATTR";
    
    /**
     * Asks the broker whether it accepts this event class. None of the fire methods checks it, so
     * callers that want to skip building events must check it first.
     */
    public static final boolean isAvailable(){
        return BroadcastEventBroker.getInstance().isAcceptable(ThreadFactoryEvent.class); 
    }
    
    public static final void fireThreadStart(Thread thread){
        ThreadFactoryEvent event = new ThreadFactoryEvent(THREAD_START);
        setThread(event, thread);        
        BroadcastEventBroker.getInstance().broadcast(event);
    }
    
    public static final void fireThreadFinish(Thread thread){
        ThreadFactoryEvent event = new ThreadFactoryEvent(THREAD_END);
        setThread(event, thread);
        BroadcastEventBroker.getInstance().broadcast(event);
    }
    
    public static final void fireThreadTerminated(ThreadInfo info){
        ThreadFactoryEvent event = new ThreadFactoryEvent(THREAD_TERMINATE);
        setThreadInfo(event, info);
        BroadcastEventBroker.getInstance().broadcast(event);
    }
    
    /**
     * The Long argument selects the setThreadInfo overload that stores only the id, so no
     * ThreadInfo is attached.
     */
    public static final void fireThreadRegistered(Long id){
        ThreadFactoryEvent event = new ThreadFactoryEvent(THREAD_REGISTERED);
        setThreadInfo(event, id);
        BroadcastEventBroker.getInstance().broadcast(event);
    }
    
    public static final void fireThreadRunning(Long id, SequenceMap<String, Object> attr){
        ThreadFactoryEvent event = new ThreadFactoryEvent(THREAD_RUNNING);
        setThreadInfo(event, id);
        setThreadAttributeMap(event, attr);
        BroadcastEventBroker.getInstance().broadcast(event);
    }
    
    public static final void fireThreadRemoved(Long id, SequenceMap<String, Object> attr){
        ThreadFactoryEvent event = new ThreadFactoryEvent(THREAD_REMOVED);
        setThreadInfo(event, id);
        setThreadAttributeMap(event, attr);
        BroadcastEventBroker.getInstance().broadcast(event);
    }
    
    /**
     * Stores both the id taken from info and info itself; a null info throws NullPointerException
     * at getThreadId.
     */
    private static final void setThreadInfo(ThreadFactoryEvent event, ThreadInfo info){
        event.setAttribute(KEY_THREAD_ID,info.getThreadId());
        event.setAttribute(KEY_THREAD_INFO,info);
    }

    private static final void setThreadInfo(ThreadFactoryEvent event, Long id){
        event.setAttribute(KEY_THREAD_ID,id);
    }
    
	private static final void setThreadAttributeMap(ThreadFactoryEvent event, SequenceMap<String, Object> map){
        event.setAttribute(KEY_THREAD_ATTR_MAP,map);
    }
	
    /**
     * A null thread throws NullPointerException at getId, after KEY_THREAD has already been set.
     */
    private static final void setThread(ThreadFactoryEvent event, Thread thread){
        event.setAttribute(KEY_THREAD, thread);
        event.setAttribute(KEY_THREAD_ID,thread.getId());
    }
    
    /**
     * Private, so events are only made through the fire methods.
     */
    private ThreadFactoryEvent(int type){
        super(type);
    }

    protected Class<? extends BroadcastEvent> getEventClassType() {
        return CLAZZ;
    }
    
    public String getEventName() {
        return getEventName(getType());
    }
    
    public static abstract class Listener extends BroadcastEventListenerAdapter<ThreadFactoryEvent>{
        /**
         * Defaults autoStart to false. The flag goes unchanged to the adapter, together with the
         * event class that binds the listener to these events.
         */
        protected Listener(){this(false);}
        protected Listener(boolean autoStart){
            super(ThreadFactoryEvent.class, autoStart);
        }
    }
}
