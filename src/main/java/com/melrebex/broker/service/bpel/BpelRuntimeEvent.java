/*
 * BPEL runtime event whose attributes are set by callers under the KEY_ names. It names its type
 * through the shared EVENT_ constant map, leaves the model object out of serialization, and
 * exposes a fixed list of descriptive attributes. Two events are equal when their types match and
 * the inherited compare check succeeds.
 */
package com.melrebex.broker.service.bpel;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.BroadcastEventListenerAdapter;

public final class BpelRuntimeEvent extends BroadcastEvent implements BpelEventConstant
{
	private static final long	serialVersionUID					= -2229097727059215568L;
	
	/**
	 * The one attribute that isSerializeAttribute excludes, so it is always skipped when
	 * serializing.
	 */
	public static final String KEY_BPEL_MODEL					= "bpel-model";
	
	public static final String	KEY_BPEL_MODEL_ID					= "bpel-model-id";
	public static final String	KEY_REPOSITORY_SERVICE				= "repository-service";
	public static final String	KEY_REPOSITORY_SERVICE_NAME			= "repository-service-name";
	public static final String	KEY_REPOSITORY_SERVICE_DESC			= "repository-service-desc";
	public static final String	KEY_REPOSITORY_SERVICE_URN			= "repository-service-urn";
	public static final String	KEY_COMMAND_DATA					= "command-data";
	public static final String	KEY_INVOKE_SOURCE_DESC				= "invoke-source-desc";
	public static final String	KEY_INVOKE_DESTINATION_DESC			= "invoke-destination-desc";
	public static final String	KEY_ERROR_STACK						= "error-stack";
	public static final String KEY_MODEL_METADATA = "model-meta-data";

	public static final String getEventName( int caseValue )
	{
		return CONSTANT_MAP.getConstantName( caseValue );
	}

	public static final long getEventCode( String evtName )
	{
		return CONSTANT_MAP.getConstantValue( evtName );
	}
	
	public BpelRuntimeEvent()
	{
	}

	public BpelRuntimeEvent(int type)
	{
		super(type);
	}

	@Override
	protected Class<? extends BroadcastEvent> getEventClassType()
	{
		return BpelRuntimeEvent.class;
	}

	@Override
	public String getEventName()
	{
		return BpelRuntimeEvent.getEventName( getType() );
	}
	
	/**
	 * The attributes returned by getDescriptAttributes, in this order. The same array instance is
	 * returned on every call.
	 */
	static final String[]	descs	= {
			KEY_BPEL_MODEL_ID,
			KEY_INVOKE_SOURCE_DESC,
			KEY_INVOKE_DESTINATION_DESC,
			KEY_COMMAND_DATA,
			KEY_ERROR_STACK
	};

	@Override
	protected boolean isSerializeAttribute( String key )
	{
		// Every key except KEY_BPEL_MODEL is serialized, including keys not declared in this
		// class.
		if( KEY_BPEL_MODEL.equals( key ) )
			return false;
		return true;
	}

	@Override
	protected final String[] getDescriptAttributes()
	{
		return descs;
	}

	@Override
	public final boolean equals( Object obj )
	{
		if( obj==null )
			return false;
		if( !(obj instanceof BpelRuntimeEvent) )
			return false;

		BpelRuntimeEvent src = (BpelRuntimeEvent)obj;

		// The type is compared first; only events of the same type reach the inherited attribute
		// comparison.
		if( this.getType()!=src.getType() )
			return false;

		return compare( src );
	}

	@SuppressWarnings( "unchecked" )
	public static abstract class Listener extends BroadcastEventListenerAdapter<BpelRuntimeEvent>
	{
		protected Listener()
		{
			this(false);
		}

		protected Listener(boolean message)
		{
			super( BpelRuntimeEvent.class , message );
		}
	}
}
