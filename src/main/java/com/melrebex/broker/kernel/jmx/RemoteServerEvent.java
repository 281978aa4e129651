/*
 * Carries an event relayed from a remote server together with that server's URL. fireServerMessage
 * stamps the relayed event with this server's name and an incremented hop count, then broadcasts
 * it locally. A wrapping RemoteServerEvent is broadcast first, but only when the broker accepts
 * this event class. Listener subclasses receive these wrappers.
 */
package com.melrebex.broker.kernel.jmx;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListenerAdapter;
import com.melrebex.broker.util.ClassConstantsMap;
import com.melrebex.broker.util.CommonConfigure;

public final class RemoteServerEvent extends BroadcastEvent {
	
	private static final long serialVersionUID = 4947865373543441126L;

	public static final int TYPE_NORMAL = 1;

	/**
	 * Built from this class's constants whose names start with TYPE_, and used to give each type
	 * code a name.
	 */
	public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(
			RemoteServerEvent.class, "TYPE_");

	public static final String KEY_SERVER_URL = "KEY_SERVER_URL";
	public static final String KEY_SERVER_EVENT = "KEY_SERVER_EVENT";

	public static final boolean isAvailable() {
		return BroadcastEventBroker.getInstance().isAcceptable(
				RemoteServerEvent.class);
	}

	public static final void fireServerMessage(String url, BroadcastEvent event) {

		String trace = event.getStringAttribute("event-relay-trace");
		// Appends this server's name to the trace; trace "a" with server_name unset becomes "a >
		// localhost".
		event.setAttribute("event-relay-trace", trace + " > "
				+ CommonConfigure.getProperty("server_name", "localhost"));
		// The hop count grows by one per relay, for example from 2 to 3.
		Integer hope = Integer.valueOf(event.getNumericAttribute(
				"event-relay-hope").intValue() + 1);
		event.setAttribute("event-relay-hope", hope);

		BroadcastEventBroker broker = BroadcastEventBroker.getInstance();
		if (broker.isAcceptable(RemoteServerEvent.class)) {
			broker.broadcast(new RemoteServerEvent(
					RemoteServerEvent.TYPE_NORMAL, url, event));
		}

		// The relayed event is broadcast whether or not the wrapper was sent.
		broker.broadcast(event);
	}

	public static final String getEventName(int caseValue) {
		return CONSTANT_MAP.getConstantName(caseValue);
	}

	@Override
	public String getEventName() {
		return getEventName(getType());
	}

	/**
	 * The wrapper stores the source URL and the relayed event as attributes.
	 */
	private RemoteServerEvent(int type, String url, BroadcastEvent event) {
		super(type);
		setAttribute(KEY_SERVER_URL, url);
		setAttribute(KEY_SERVER_EVENT, event);
	}

	public RemoteServerEvent() {
		super();
	}
	
	public static abstract class Listener extends BroadcastEventListenerAdapter<RemoteServerEvent> {
		
		protected Listener() {
			// Subclasses that use the no-argument constructor get auto set to false.
			this(false);
		}
		
		public Listener(boolean auto) {
			super(RemoteServerEvent.class, auto);
		}
	}
}
