package com.melrebex.broker.inf;

import com.melrebex.broker.event.BroadcastEvent;
import com.melrebex.broker.event.ValueChangeEvent;

/**
 * <pre>
 *  com.melrebex.broker.inf
 *  |_ InformationNodeEvent.java
 *
 * InformationNode 의 변경 이벤트 생성 ({@link ValueChangeEvent})
 * </pre>
 */
public final class InformationNodeEvent {

	private InformationNodeEvent() {}

	/**
	 * 속성 변경 이벤트
	 * 
	 * @param key 속성 키
	 * @param oldValue 이전 값 (이벤트의 target)
	 * @param newValue 새 값 (이벤트의 value)
	 * @return 이벤트
	 */
	public static final BroadcastEvent createAttrChangeEvent(final String key, final Object oldValue, final Object newValue) {
		return new ValueChangeEvent(ValueChangeEvent.TYPE_ATTR_CHANGE, key, oldValue, newValue);
	}

	/**
	 * 자식 추가/제거 이벤트
	 * 
	 * @param add 추가 여부 (false: 제거)
	 * @param child 자식 노드 (이벤트의 target)
	 * @return 이벤트
	 */
	public static final BroadcastEvent createChildChangeEvent(final boolean add, final Object child) {
		// The child goes in the target slot and the value is null, for both add and remove.
		return new ValueChangeEvent(add ? ValueChangeEvent.TYPE_ATTR_ADD : ValueChangeEvent.TYPE_ATTR_REMOVE,
				InformationNode.CHILDREN, child, null);
	}

	/**
	 * 자식 순서 변경 이벤트
	 * 
	 * @return 이벤트
	 */
	public static final BroadcastEvent createChildChangeEvent() {
		// Neither the moved child nor its positions are carried, so listeners have to reread the
		// children.
		return new ValueChangeEvent(ValueChangeEvent.TYPE_ATTR_REORG, InformationNode.CHILDREN, null, null);
	}
}
