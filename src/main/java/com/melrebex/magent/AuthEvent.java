/*
 * Publishes authentication outcomes and message scans as broadcast events so that scheduled tasks
 * can follow them. Each fire method builds an AuthEvent from a TYPE_ constant, stores the actor
 * under KEY_ACTOR, and hands the event to the BroadcastEventBroker singleton. A Listener subclass
 * chooses actors by type and remembers those that logged in or scanned. It resumes its task's
 * timer on login or scan, and suspends it on a failure.
 */
package com.melrebex.magent;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.BroadcastEventBroker;
import com.melrebex.broker.event.BroadcastEventListenerAdapter;
import com.melrebex.broker.service.scheduler.AbstractScheduleTask;
import com.melrebex.broker.util.ClassConstantsMap;

import java.util.ArrayList;

public final class AuthEvent extends BroadcastEvent
{
	private static final long serialVersionUID = -1478139180553858594L;
	
	public final static int
	TYPE_AUTH_OK = 1,
	TYPE_AUTH_FAIL = 2,
	TYPE_MESSAGE_SCAN = 3;
	
	
	
	/**
	 * Maps the TYPE_ constants to their names, and getEventName uses it for display.
	 */
	public final static ClassConstantsMap CONSTANT_MAP =
	new ClassConstantsMap(AuthEvent.class, "TYPE_");

	public final static String KEY_ACTOR = "KEY_ACTOR";

	public final static void fireOK(IAuthActor actor){
		final AuthEvent event = new AuthEvent(TYPE_AUTH_OK, actor);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	public final static void fireERR(IAuthActor actor){
		final AuthEvent event = new AuthEvent(TYPE_AUTH_FAIL, actor);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	
	
	public final static void fireScan(IAuthActor actor){
		final AuthEvent event = new AuthEvent(TYPE_MESSAGE_SCAN, actor);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	
	
	public final String getEventName(int caseValue){
		return CONSTANT_MAP.getConstantName(caseValue);
	}
	
	@Override
	public String getEventName(){
		return getEventName(getType());
	}

	private AuthEvent(int type, IAuthActor actor){
		super(type);
		setAttribute(KEY_ACTOR, actor);
	}


	public static abstract class Listener extends BroadcastEventListenerAdapter<AuthEvent>
	{
		/**
		 * Holds actors seen on login or scan. The contains checks keep duplicates out, and an
		 * actor is not removed when it fails.
		 */
		final protected ArrayList<IAuthActor> actors = new ArrayList<IAuthActor>();
		
		final AbstractScheduleTask task;
		
		protected abstract boolean isTarget(int actorType);

		final void noActiveActors(){
			task.getTimer().suspend();
		}

		final void activateActors(){
			task.getTimer().resume();
		}
		
		protected Listener(AbstractScheduleTask task){
			super(AuthEvent.class, true);
			this.task = task;
		}
		
		/**
		 * Ignores events that have no actor or are for another actor type. For example, with
		 * actors A and B registered, if B fails while A still reports isLogin, the method returns
		 * and the timer keeps running.
		 */
		@Override
		protected final void fire(AuthEvent e)
		{
			final IAuthActor actor = e.getTypedAttribute(KEY_ACTOR, IAuthActor.class);
			if (actor==null) return;
			if (!isTarget(actor.getType())) return;
			
			switch (e.getType()){
			case AuthEvent.TYPE_AUTH_OK:
				if (!actors.contains(actor))
					actors.add(actor);
				activateActors();
				break;
				
			case AuthEvent.TYPE_AUTH_FAIL:
				// suspend only when no registered actor is still logged in
				for (IAuthActor act : actors){
					if (act.isLogin()){
						return;
					}
				}
				noActiveActors();
				break;

			case AuthEvent.TYPE_MESSAGE_SCAN:
				if (!actors.contains(actor))
					actors.add(actor);
				activateActors();
				break;

			default:
				break;

			}
		}
	}
}
