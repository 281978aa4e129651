/*
 * Tracks live instances by id from AbnormalCloseEvent notices and warns with their history when
 * misuse is reported. A created or activated event stores a DebugStack trace for the id, and a
 * closed or finalized event removes it. Any of the four abnormal types logs the stored trace
 * beside the current one. When echo is set, activation, closing and finalizing are also logged.
 */
package com.melrebex.broker.lang;

import com.melrebex.broker.logging.CommonLogGW;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

/**
 * CloseAdapter 에서 발생하는 이상 close 문제를 감지한다.
 * 기본적으로 cache 기반을 삽입하여 livecycle 처리
 * 상태가 변경될때 마다 id 처리를 해야 하는 문제 때문에 부하가 예상되므로
 * 명시적 등록을 통해서만 activate 되도록 한다.
 *
 */
public final class AbnormalCloseEventListener extends AbnormalCloseEvent.Listener{

	/**
	 * Maps instance id to the trace of its latest created or activated event; Hashtable
	 * synchronizes each call.
	 */
	final Hashtable<String, String> cache = new Hashtable<String, String>();

	/**
	 * Read-only view over cache, so callers of getCache see later changes but cannot modify
	 * entries.
	 */
	final Map<String, String> relect = Collections.unmodifiableMap(cache);

	final boolean echo;

	public AbnormalCloseEventListener() {
		this(false);
	}

	public AbnormalCloseEventListener(boolean echo) {
		super(false);
		this.echo = echo;
	}

	public final Map<String, String> getCache(){
		return relect;
	}

	protected final void fire(AbnormalCloseEvent e){
		String id = e.getStringAttribute(AbnormalCloseEvent.KEY_INSTANCE_ID);
		switch(e.getType()){
		case AbnormalCloseEvent.TYPE_INSTANCE_CREATED:
			cache.put(id, DebugStack.make("created"));
			break;
		case AbnormalCloseEvent.TYPE_INSTANCE_ACTIVATED:
			// Overwrites the created entry, so only the latest trace is kept per id.
			cache.put(id, DebugStack.make("activated"));

			if(echo){
				CommonLogGW.warn(ResourceContext.getBundledMessage("activate.instance.trace", e.getEventName(), id, DebugStack.make("activate")));
			}
			break;
		case AbnormalCloseEvent.TYPE_INSTANCE_CLOSED:
			cache.remove(id);
			if(echo){
				CommonLogGW.warn(ResourceContext.getBundledMessage("closed.instance.trace", e.getEventName(), id, DebugStack.make("close")));
			}
			break;
		case AbnormalCloseEvent.TYPE_INSTANCE_FINALIZED:
			cache.remove(id);
			if(echo){
				CommonLogGW.warn(ResourceContext.getBundledMessage("finalized.instance.trace", e.getEventName(), id, DebugStack.make("finalize")));
			}
			break;
		case AbnormalCloseEvent.TYPE_UNCLOSE_INSTANCE_FOUND:
		case AbnormalCloseEvent.TYPE_CLOSE_FOR_FINALIZE_INSTANCE:
		case AbnormalCloseEvent.TYPE_TRY_OPEN_FOR_ALREADY_OPEN_INSTANCE:
		case AbnormalCloseEvent.TYPE_TRY_OPEN_FOR_FINALIZE_INSTANCE:
			// A missing entry prints as "null". For example, if an instance is finalized while
			// still open, CloseAdapter fires the unclosed event before closing, so this line logs
			// its activation trace.
			String before = String.valueOf(cache.get(id));
			CommonLogGW.warn(ResourceContext.getBundledMessage("abnormal.instance.trace", e.getEventName(), id, before, DebugStack.make("current")));
			break;
		}
	}
}
