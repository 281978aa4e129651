/*
 * Broadcast event sent when TemplateModelWrapper registers, replaces or removes a codec for a
 * type. The int constants give the event type, and the string constants are attribute keys.
 * Register and remove events carry the codec and the type, while change events carry the previous
 * codec, the new codec and the type. Listener binds a broadcast adapter to this event class.
 */
package com.melrebex.broker.template.freemarker;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListenerAdapter;
import com.melrebex.broker.util.ClassConstantsMap;

public final class TemplateModelCodecEvent extends BroadcastEvent {
	private static final long serialVersionUID = -2001691296784748141L;

	public static final int CODEC_REGIST_EVENT = 1;
	public static final int CODEC_REMOVE_EVENT = 2;
	public static final int CODEC_CHANGE_EVENT = 3;
	
	public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap( TemplateModelCodecEvent.class , "CODEC_" );
	
	public static final String CODEC_TYPE = "CODEC_TYPE";
	public static final String CODEC_SUPPORT = "CODEC_SUPPORT";
	public static final String CODEC_CHANGE_BEFORE_CODEC = "CODEC_CHANGE_BEFORE_CODEC";
	public static final String CODEC_CHANGE_CHANGE_CODEC = "CODEC_CHANGE_CHANGE_CODEC";

	public static final String getEventName( final int c ){
		return CONSTANT_MAP.getConstantName( c );
	}
	
	public String getEventName(){
		return getEventName( this.getType() );
	}
	
	/**
	 * TemplateModelWrapper checks this before building an event, so no event objects are made when
	 * the broker does not accept this class.
	 */
	public static final boolean isAvailable(){
		return BroadcastEventBroker.getInstance().isAcceptable( TemplateModelCodecEvent.class );
	}

	public TemplateModelCodecEvent(int type) {
		super(type);
	}	
	
	protected Class<? extends BroadcastEvent> getEventClassType(){
		return TemplateModelCodecEvent.class;
	}
	
	public abstract static class Listener extends BroadcastEventListenerAdapter<TemplateModelCodecEvent>
	{
		protected Listener(){
			this( false );
		}
		
		protected Listener(boolean auto)
		{
			super(TemplateModelCodecEvent.class , auto);
		}
	}
}
