/*
 * Broadcast event carrying one argument object, stored as an attribute under a private key. Its
 * event name comes from looking up the type number among the class's TYPE_ constants, so
 * TYPE_FOUND (1) resolves through CONSTANT_MAP.
 */
package com.melrebex.broker.analyze;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.util.ClassConstantsMap;

public final class AnalyzeEvent extends BroadcastEvent {


	private static final long serialVersionUID = 786826872638040739L;
	/** 해석된 라인 결과 */
	public static final int TYPE_FOUND = 1;

	public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(AnalyzeEvent.class, "TYPE_");

	private static final String KEY_ARG = "KEY_ARG";

	public final String getEventName(int type) {
		return CONSTANT_MAP.getConstantName(type);
	}

	@Override
	public String getEventName() {
		return getEventName(getType());
	}

	/**
	 * 신규 생성자
	 */
	public AnalyzeEvent() {
		super();
	}

	/**
	 * 신규 생성자
	 * 
	 * @param type
	 * @param obj
	 */
	public AnalyzeEvent(int type, Object obj) {
		super(type);
		// getArg reads this same attribute back; the no-argument constructor does not set it.
		setAttribute(KEY_ARG, obj);
	}

	@Override
	protected Class<? extends BroadcastEvent> getEventClassType() {
		return AnalyzeEvent.class;
	}

	/**
	 * 이벤트 유발 원인자
	 * 
	 * @return
	 */
	public final Object getArg() {
		return getAttribute(KEY_ARG);
	}
}
