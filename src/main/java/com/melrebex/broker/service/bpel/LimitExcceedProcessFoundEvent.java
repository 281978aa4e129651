/*
 * Event with the single code EVENT_FOUND, carrying a list of RuntimeSummary records under
 * "record-list". isAvailable reports whether the broker accepts this class. fire does not repeat
 * that check, so callers test isAvailable first and then pass the list to fire.
 */
package com.melrebex.broker.service.bpel;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListenerAdapter;
import com.melrebex.broker.util.ClassConstantsMap;

import java.util.ArrayList;

public final class LimitExcceedProcessFoundEvent extends BroadcastEvent
{
	private static final long	serialVersionUID			= 6193219035661379847L;

	public static final int	EVENT_FOUND				= 1;

	public static final ClassConstantsMap	CONSTANT_MAP		= new ClassConstantsMap( LimitExcceedProcessFoundEvent.class, "EVENT_" );

	public static final String	KEY_RECORD_LIST				= "record-list";

	public static final String getEventName( int caseValue )
	{
		return CONSTANT_MAP.getConstantName( caseValue );
	}

	public static final long getEventCode( String evtName )
	{
		return CONSTANT_MAP.getConstantValue( evtName );
	}

	/**
	 * Returns exactly the broker's acceptance result for this class.
	 */
	public static final boolean isAvailable()
	{
		BroadcastEventBroker sop = BroadcastEventBroker.getInstance();
		if( !sop.isAcceptable( LimitExcceedProcessFoundEvent.class ) )
			return false;
		return true;
	}

	public static final void fire( ArrayList<RuntimeSummary.Record> recordList )
	{
		LimitExcceedProcessFoundEvent evt = new LimitExcceedProcessFoundEvent( EVENT_FOUND );
		// The list is set as given, so an empty or null list is broadcast unchanged.
		evt.setAttribute( KEY_RECORD_LIST, recordList );
		BroadcastEventBroker.getInstance().broadcast( evt );
	}

	@Override
	public String getEventName()
	{
		return LimitExcceedProcessFoundEvent.getEventName( getType() );
	}

	public LimitExcceedProcessFoundEvent()
	{
	}

	/**
	 * Private, so typed instances are created only by fire, and always with EVENT_FOUND.
	 */
	private LimitExcceedProcessFoundEvent(int type)
	{
		super(type);
	}

	@SuppressWarnings( "unchecked" )
	public static abstract class Listener extends BroadcastEventListenerAdapter<LimitExcceedProcessFoundEvent>
	{
		protected Listener()
		{
			this( false );
		}

		protected Listener( boolean spawnThread )
		{
			super( LimitExcceedProcessFoundEvent.class , spawnThread );
		}
	}
}
