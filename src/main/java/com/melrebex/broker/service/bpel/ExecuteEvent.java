/*
 * Broadcasts start, finish and error events for one execution. isAvailable returns an EventKey, or
 * null when the broker does not accept this event class or the target is not an AttributeInstance.
 * The caller passes that key to fireStart, fireFinish or fireError. Each event copies the model
 * id, system id and command from the instance, along with the executor name, the calling thread's
 * id, the elapsed time and an optional message or error. The shared key string lets listeners
 * match a start event to its finish or error event.
 */
package com.melrebex.broker.service.bpel;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListenerAdapter;
import com.melrebex.broker.util.AttributeInstance;
import com.melrebex.broker.util.ClassConstantsMap;
import com.melrebex.broker.util.UniqueKey;

import java.util.Map;

public final class ExecuteEvent extends BroadcastEvent
{
	private static final long	serialVersionUID			= -9149404174180400268L;
	
	public static final int		EVENT_START					= 1;
	public static final int		EVENT_FINISH				= 2;
	public static final int		EVENT_ERROR					= 3;
	/**
	 * Built from the "EVENT_" prefix, so it covers only codes 1 to 3 of this class.
	 */
	public static final ClassConstantsMap	CONSTANT_MAP		= new ClassConstantsMap( ExecuteEvent.class, "EVENT_" );

	public static final String	KEY_EVENT_KEY				= "event-pk";
	public static final String	KEY_SYSTEM_ID				= "system-id";
	public static final String	KEY_LOGIC_ID				= "logic-id";
	public static final String	KEY_COMMAND_DESC			= "command-desc";
	public static final String	KEY_EXECUTOR_NAME			= "executor-name";
	public static final String	KEY_EXECUTE_ELAPSE_TIME		= "execute-elapse-time";
	public static final String	KEY_THREAD_ID				= "execute-thread-id";
	public static final String	KEY_ERROR_MESSAGE			= "execute-error-message";

	public static final String getEventName( int caseValue )
	{
		return CONSTANT_MAP.getConstantName( caseValue );
	}

	public static final long getEventCode( String evtName )
	{
		return CONSTANT_MAP.getConstantValue( evtName );
	}

	public static final EventKey isAvailable( Object instance )
	{
		// The acceptance check happens here, not in fire, so callers must obtain a key before
		// firing any event.
		BroadcastEventBroker sop = BroadcastEventBroker.getInstance();
		if( !sop.isAcceptable( ExecuteEvent.class ) )
			return null;
		if( !(instance instanceof AttributeInstance) )
			return null;
		return new EventKey( (AttributeInstance)instance );
	}

	/**
	 * Pairs the instance with a key string generated once at construction. Every event fired with
	 * this key carries the same key value.
	 */
	public static class EventKey
	{
		final AttributeInstance	instance;
		final String			key;

		private EventKey(AttributeInstance instance)
		{
			this.instance = instance;
			this.key = UniqueKey.getUniqueKey();
		}
	}

	private static final void fire( int type, EventKey evtKey, String executorName, long elapseTime, Object msgOrError )
	{
		// A null evtKey throws NullPointerException here.
		AttributeInstance instance = evtKey.instance;
		@SuppressWarnings( "unchecked" )
		Map<String,String> extendAttr = instance.getTypedAttribute( "extra-attribute", Map.class );
		
		ExecuteEvent evt = new ExecuteEvent( type );
		evt.setAttribute( KEY_EVENT_KEY, evtKey.key );
		evt.setAttribute( KEY_LOGIC_ID, instance.getStringAttribute( "model-id" ) );
		// When the instance has no "extra-attribute" map, the fixed values "EXT" and "NONE" are
		// used. A map that lacks SYSTEM_ID or COMMAND sets null values.
		if( extendAttr!=null )
		{
			evt.setAttribute( KEY_SYSTEM_ID, extendAttr.get( "SYSTEM_ID" ) );
			evt.setAttribute( KEY_COMMAND_DESC, extendAttr.get( "COMMAND" ) );
		}
		else
		{
			evt.setAttribute( KEY_SYSTEM_ID, "EXT" );
			evt.setAttribute( KEY_COMMAND_DESC, "NONE" );
		}

		evt.setAttribute( KEY_EXECUTOR_NAME, executorName );
		// Records the id of the thread that calls fire, so it identifies the executing thread only
		// when fire is called from that thread.
		evt.setAttribute( KEY_THREAD_ID, Thread.currentThread().getId() );
		evt.setAttribute( KEY_EXECUTE_ELAPSE_TIME, elapseTime );
		// This is null for start and finish events; for error events it holds either a String
		// message or a Throwable.
		evt.setAttribute( KEY_ERROR_MESSAGE, msgOrError );

		BroadcastEventBroker.getInstance().broadcast( evt );
	}

	public static final void fireStart( EventKey instance, String executorName )
	{
		// Start events always report an elapsed time of 0.
		fire( EVENT_START, instance, executorName, 0, null );
	}

	public static final void fireFinish( EventKey instance, String executorName, long doneElapse )
	{
		fire( EVENT_FINISH, instance, executorName, doneElapse, null );
	}

	public static final void fireError( EventKey instance, String executorName, long doneElapse, String message )
	{
		fire( EVENT_ERROR, instance, executorName, doneElapse, message );
	}

	public static final void fireError( EventKey instance, String executorName, long doneElapse, Throwable exception )
	{
		fire( EVENT_ERROR, instance, executorName, doneElapse, exception );
	}

	@Override
	public String getEventName()
	{
		return ExecuteEvent.getEventName( getType() );
	}

	public ExecuteEvent()
	{
	}

	private ExecuteEvent(int type)
	{
		super(type);
	}

	@SuppressWarnings( "unchecked" )
	public static abstract class Listener extends BroadcastEventListenerAdapter<ExecuteEvent>
	{
		protected Listener()
		{
			this( false );
		}

		/**
		 * The flag is passed unchanged to the adapter along with ExecuteEvent.class.
		 */
		protected Listener( boolean spawnThread )
		{
			super( ExecuteEvent.class , spawnThread );
		}
	}
}
