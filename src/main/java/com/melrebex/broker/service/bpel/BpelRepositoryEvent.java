/*
 * Repository lifecycle event carrying a service name and a model id. It uses the shared EVENT_
 * constant map for converting between names and codes. The static fire method is the only path
 * that creates a typed instance, and it checks that the broker accepts this event class before
 * building anything.
 */
package com.melrebex.broker.service.bpel;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListenerAdapter;

public final class BpelRepositoryEvent extends BroadcastEvent implements BpelEventConstant
{
	private static final long	serialVersionUID			= -2229097727059215568L;
	
	public static final String	KEY_BPEL_MODEL_ID			= "bpel-model-id";
	public static final String	KEY_REPOSITORY_SERVICE_NAME	= "repository-service-name";

	/**
	 * Looks up the constant name for a code, with getEventCode doing the reverse. Both rely on
	 * CONSTANT_MAP from BpelEventConstant, which uses the "EVENT_" prefix.
	 */
	public static final String getEventName( int caseValue )
	{
		return CONSTANT_MAP.getConstantName( caseValue );
	}

	public static final long getEventCode( String evtName )
	{
		return CONSTANT_MAP.getConstantValue( evtName );
	}

	public static final void fire( int type, String serviceName, String bpelModelId )
	{
		BroadcastEventBroker sop = BroadcastEventBroker.getInstance();
		// When the broker does not accept this class, the method returns without creating an event
		// or setting any attributes.
		if( !sop.isAcceptable( BpelRepositoryEvent.class ) )
			return;
		BpelRepositoryEvent evt = new BpelRepositoryEvent( type );
		
		evt.setAttribute( KEY_REPOSITORY_SERVICE_NAME, serviceName );
		evt.setAttribute( KEY_BPEL_MODEL_ID, bpelModelId );
		
		sop.broadcast( evt );
	}
	
	public BpelRepositoryEvent( )
	{
	}

	/**
	 * Private, so typed instances are created only through fire.
	 */
	private BpelRepositoryEvent( int type )
	{
		super( type );
	}

	@Override
	protected Class<? extends BroadcastEvent> getEventClassType()
	{
		return BpelRepositoryEvent.class;
	}

	@Override
	public String getEventName()
	{
		return BpelRepositoryEvent.getEventName( getType() );
	}

	@SuppressWarnings( "unchecked" )
	public static abstract class Listener extends BroadcastEventListenerAdapter<BpelRepositoryEvent>
	{
		protected Listener()
		{
			// The flag defaults to false and is passed straight to the adapter together with the
			// event class.
			this(false);
		}

		protected Listener(boolean message)
		{
			super( BpelRepositoryEvent.class , message );
		}
	}
}
