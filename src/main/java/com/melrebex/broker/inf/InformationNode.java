package com.melrebex.broker.inf;

import com.melrebex.broker.event.CommonEventManager;
import com.melrebex.broker.service.bpel.param.ParamConstants;
import com.melrebex.broker.util.ArrayMap;
import com.melrebex.broker.util.AttrBaseModel;
import com.melrebex.broker.util.ISelector;
import com.melrebex.broker.util.SequenceMap;
import com.melrebex.broker.util.StringUtils;
import com.melrebex.broker.util.TypeConvertUtil;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * <pre>
 *  com.melrebex.broker.inf
 *  |_ InformationNode.java
 *
 * InformationNode
 * </pre>
 * 
 * @param <P> 부모타입
 * @param <C> 자식타입
 */
public abstract class InformationNode<P extends InformationNode, C extends InformationNode> extends AttrBaseModel {

	/** 버전 UID */
	private static final long serialVersionUID = 3769518455255258219L;

	// 값 분산용 키워드
	/** TYPE_LEAF_NODE */
	public static final int TYPE_LEAF_NODE = 1;
	/** TYPE_COMPLEX_NODE */
	public static final int TYPE_COMPLEX_NODE = 2;

	// 속성 명
	/** ID */
	public static final String ID = "ID";
	/** NAME */
	public static final String NAME = "NAME";
	/** ENVIRONMENT */
	public static final String ENVIRONMENT = "ENVIRONMENT";
	/** CHILDREN */
	public static final String CHILDREN = "CHILDREN";
	/** CHILDREN_SORTER */
	public static final String CHILDREN_SORTER = "CHILDREN_SORTER";

	// 객체
	/** eventManager */
	private transient CommonEventManager eventManager = null;
	/** dirty */
	private transient boolean dirty = false;
	/** 자식 배열 캐시 */
	transient C[] array = null;
	/** modify */
	transient boolean modify = false;
	/** sync */
	transient boolean sync = true;

	/** parent */
	private P parent;

	/** 생성자 */
	protected InformationNode() { super(); }

	/** 자식 노드 타입 정의 */
	protected abstract Class<C> getChildrenType();

	/**
	 * 생성자
	 * 
	 * @param parent 부모 노드
	 * @param id 노드 아이디
	 * @param name 노드 명
	 */
	protected InformationNode(final P parent, final String id, final String name) {
		// Only the parent reference is set here; the node is not in the parent's child list until
		// bindParent or the parent's addChild runs.
		this();
		this.setParent(parent);
		// A null id or name leaves that attribute unset instead of storing null.
		if (id != null) {
			this.setStringAttr(ID, id);
		}
		if (name != null) {
			this.setStringAttr(NAME, name);
		}
	}

	/**
	 * 생성자
	 * 
	 * @param parent 부모 노드
	 * @param selector XML SELECTOR
	 */
	protected InformationNode(final P parent, final ISelector selector) {
		// A null NODE_ID or NODE_NAME from the selector leaves that attribute unset.
		this(parent, selector.getParameter("NODE_ID"), selector.getParameter("NODE_NAME"));
	}

	/**
	 * 기본 값을 설정하는 작업
	 * 
	 * @param key 속성 키
	 * @return 기본 값
	 */
	@Override
	public Object getDefaultAttribute(final String key) {
		// Every CHILDREN lookup that falls back to this default gets its own new empty list, so no
		// list is shared between nodes.
		if (CHILDREN.equals(key)) {
			return new ArrayList<C>();
		}
		return super.getDefaultAttribute(key);
	}

	/**
	 * sync 여부
	 * 
	 * @return sync 여부
	 */
	public boolean isSync() { return this.sync; }

	/**
	 * sync 설정
	 * 
	 * @param sync sync 여부
	 */
	public void setSync(final boolean sync) { this.sync = sync; }

	/**
	 * 현재 이벤트 관리자 취득
	 * 
	 * @return 이벤트 관리자 취득
	 */
	public final CommonEventManager getEventManager() {
		// Created on first use. The field is transient, so after deserialization a fresh manager
		// with no listeners is created here.
		if (this.eventManager == null) {
			this.eventManager = new CommonEventManager();
		}
		return this.eventManager;
	}

	/**
	 * 자식개체 유무에 따른 노드 타입
	 * @return 타입
	 */
	public int getNodeType() {
		// The node type depends only on the current child count: 0 gives TYPE_LEAF_NODE, any other
		// count gives TYPE_COMPLEX_NODE.
		final List<C> children = this.getTypedAttribute(CHILDREN, List.class);
		switch (children.size()) {
			case 0:
				return TYPE_LEAF_NODE;
			default:
				return TYPE_COMPLEX_NODE;
		}
	}

	/**
	 * 변경 상태 조회
	 * 
	 * @return 변경 상태 여부
	 */
	public final boolean isDirty() {
		// Once checkDirty reports a change, the flag stays set until commit, even if checkDirty
		// later returns false.
		if (this.checkDirty()) {
			this.dirty = true;
		}
		return this.dirty;
	}

	/**
	 * @param key
	 * @param oldValue
	 * @param newValue
	 */
	@Override
	protected void fireAttributeChange(final String key, final Object oldValue, final Object newValue) {
		// dirty 적용
		this.dirty();
		// event 발생.
		final CommonEventManager manager = this.getEventManager();
		// The event object is built only when a listener is registered. The node is marked dirty
		// either way.
		if (manager.isListenerPresent()) {
			manager.fire(InformationNodeEvent.createAttrChangeEvent(key, oldValue, newValue));
		}
	}

	@Override
	protected boolean isValidAttrName(final String name) { return true; }

	/**
	 * 변경 상태 체크
	 * 
	 * @return 변경 상태 값
	 */
	protected boolean checkDirty() { return this.dirty; }

	/** 변경 상태 취소 */
	public void commit() {
		// commit leaves modify alone, because modify only controls rebuilding of the getChildren
		// cache.
		this.dirty = false;
		this.sync = true;
	}

	/** 변경 상태 적용 */
	protected final void dirty() { this.dirty = true; }

	/**
	 * 부모 취득
	 * 
	 * @return 부모
	 */
	public final P getParent() { return this.parent; }

	/**
	 * 부모 설정
	 * 
	 * @param parent 부모
	 */
	public final void setParent(final P parent) { this.parent = parent; }

	/** 부모 설정 */
	public final void bindParent() { this.bindParent(true); }

	/** 부모 설정 (중복 설정 여부) */
	public final void bindParent(final boolean check) {
		// With check true, a node already in the list is not added twice, and a sibling with the
		// same id makes this node take a suffixed id.
		if (this.parent == null) {
			throw new RuntimeException("cannot bind null parent");
		}
		this.parent.addChild(this, check);
	}

	/** 부모 해제 */
	public final void unbindParent() {
		if (this.parent == null) {
			throw new RuntimeException("cannot unbind null parent");
		}
		// removeChild sets this node's parent to null, so a second unbindParent throws.
		this.parent.removeChild(this);
	}

	/**
	 * String 값 속성 취득
	 * 
	 * @param key 속성 키
	 * @return String 값 속성
	 */
	public final String getStringAttr(final String key) { return this.getStringAttr(key, null); }

	/**
	 * String 값 속성 취득
	 * 
	 * @param key 속성 키
	 * @param defaultValue 기본값
	 * @return String 값 속성
	 */
	public final String getStringAttr(final String key, final String defaultValue) {
		return StringUtils.trim(this.getAttribute(key, defaultValue));
	}

	/**
	 * 정수값 속성 취득
	 * 
	 * @param key 속성 키
	 * @return 정수값 속성
	 */
	public final int getIntegerAttr(final String key) { return this.getIntegerAttr(key, -1); }

	/**
	 * 정수값 속성 취득
	 * 
	 * @param key 속성 키
	 * @return 정수값 속성
	 */
	public final int getIntegerAttr(final String key, final int defaultValue) {
		// 기본값에 대한 처리
		final Object obj = this.getAttribute(key);
		// Unset returns defaultValue and a Number is truncated by intValue (12.9 gives 12).
		// Anything else is parsed, and a failed parse gives -1 whatever defaultValue is ("1.5"
		// gives -1).
		if (obj == null) {
			return defaultValue;
		} else if (obj instanceof Number) {
			return ((Number) obj).intValue();
		} else { // parse 처리가 불가능한 경우 -1을 돌려 준다.
			try {
				return Integer.parseInt(StringUtils.trim(obj));
			} catch (final Throwable e) {
				return -1;
			}
		}
	}

	/**
	 * 객체 속성 설정
	 * 
	 * @param key 속성 키
	 * @param value 값
	 */
	public final void setObjectAttr(final String key, final Object value) {
		this.setAttribute(key, value);
	}

	/**
	 * String 값 속성 설정
	 * 
	 * @param key 속성 키
	 * @param value 값
	 */
	public final void setStringAttr(final String key, final String value) {
		this.setStringAttr(key, value, -1);
	}

	/**
	 * String 값 속성 설정
	 * 
	 * @param key 속성 키
	 * @param value 값
	 * @param length 최대길이
	 */
	public final void setStringAttr(final String key, final String value, final int length) {
		// A length of 0 or less means no limit. Otherwise the trimmed value goes through
		// ParamConstants.checkLength.
		this.setAttribute(key, length <= 0 ? StringUtils.trim(value) //
				: ParamConstants.checkLength(StringUtils.trim(value), length));
	}

	/**
	 * ID
	 * 
	 * @return ID
	 */
	public final String getId() { return this.getStringAttr(ID); }

	/**
	 * ID 설정
	 * 
	 * @param arg ID
	 */
	public final void setId(final String arg) { this.setStringAttr(ID, arg); }

	/**
	 * NAME
	 * 
	 * @return NAME
	 */
	public String getName() { return this.getStringAttr(NAME); }

	/**
	 * NAME 설정
	 * 
	 * @param arg NAME
	 */
	public final void setName(final String arg) { this.setStringAttr(NAME, arg); }

	/**
	 * get EnvMap
	 * 
	 * @return envMap
	 */
	private synchronized final ArrayMap<String, String> getEnvMap() {
		// Synchronized on this node, so concurrent first calls through here create and store only
		// one map.
		@SuppressWarnings("unchecked")
		ArrayMap<String, String> attributes = (ArrayMap<String, String>) this.getAttribute(ENVIRONMENT);
		if (attributes == null) {
			attributes = new ArrayMap<String, String>();
			this.setObjectAttr(ENVIRONMENT, attributes);
		}
		return attributes;
	}

	/**
	 * 환경변수 설정
	 * 
	 * @param key 환경변수 키값
	 * @param value 환경변수 데이터
	 */
	public final void setEnvironment(final String key, final String value) {
		this.getEnvMap().put(key, value);
	}

	/**
	 * 환경변수 취득
	 * 
	 * @param key 환경변수 키값
	 * @param defaultValue 환경변수가 없을 경우 반환할 기본 데이터
	 * @return 환경변수 데이터
	 */
	public final String getEnvironment(final String key, final String defaultValue) {
		// A missing key and a key mapped to null both return defaultValue.
		final String value = (String) this.getEnvMap().get(key);
		return value == null ? defaultValue : value;
	}

	/**
	 * 환경변수 목록 취득
	 * 
	 * @return 환경변수 목록
	 */
	public final SequenceMap<String, String> getEnvironment() { return this.getEnvMap().getGhostMap(); }

	/** 자식 리스트가 변화된 경우 */
	protected void fireChildrenChanged() {}

	// 관리용 메소드
	/**
	 * 자식개체 리스트에 추가
	 * 
	 * @param child 자식개체
	 */
	public final void addChild(final C child) { this.addChild(child, true); }

	/**
	 * 자식개체 리스트에 추가
	 * 
	 * @param child 자식개체
	 * @param dupcheck 중복 체크 여부
	 */
	public final void addChild(final C child, final boolean dupcheck) {
		// The parent is set before the duplicate check, so it is set even when the child is not
		// added again.
		child.setParent(this);
		final List<C> list = this.getTypedAttribute(CHILDREN, List.class);
		final int length = list.size();
		synchronized (list) {
			if (dupcheck) { // 복제 체크.
				// 개체동일성 체크
				final int index = TypeConvertUtil.getObjectIndex(list, child);
				if (index >= 0) { // 동일 객체 있음.
					return;
				}
				// 속성동일성 체크
				for (int i = 0; i < length; i++) {
					// The loop stops at the first equal id, so the changed id is not compared with
					// the remaining children.
					final InformationNode tmp = list.get(i);
					if (tmp.compareParameterIdentity(child)) {
						final String old = child.getId();
						// old is non-null here because compareParameterIdentity matches only two
						// non-null ids. The child is still added under the new id. Example: "item"
						// with 3 children present becomes "item-3".
						final String changeId = old.concat("-").concat(String.valueOf(list.size()));
						// 중복 id 체크
						child.fireFindConflict(changeId);
						break; // 탈출
					}
				}
			}
			// 리스트 추가
			list.add(child);
			// Makes the next getChildren call rebuild its cached array.
			this.modify = true;
			this.fireChildrenChanged();
			final CommonEventManager manager = this.getEventManager();
			if (manager.isListenerPresent()) {
				// 리스너가 있으면 발생
				manager.fire(InformationNodeEvent.createChildChangeEvent(true, child));
			}
		}
	}

	/**
	 * 현재 파라미터 계층에 2개 이상의 동일아이디 존재여부확인
	 * 
	 * @param node 동일성 비교 대상 노드
	 * @return 동일아이디 존재여부
	 */
	protected boolean compareParameterIdentity(final InformationNode node) {
		final String thisId = this.getId();
		final String thatId = node.getId();
		// A null id on either side never counts as equal.
		if (thisId != null && thatId != null) { return thisId.equals(thatId); }
		return false;
	}

	/**
	 * 중복 id 발생
	 * 
	 * @param id id 값
	 */
	protected void fireFindConflict(final String id) {
		this.setId(id);
	}

	/**
	 * 지정한 자식개체를 제거한다.
	 * 
	 * @param child 제거 대상 자식개체
	 * @return 제거 여부
	 */
	public boolean removeChild(final C child) {
		// A null child returns false before the list is touched.
		if (child == null) {
			return false;
		}
		boolean value = false;
		final List<C> children = this.getTypedAttribute(CHILDREN, List.class);
		synchronized (children) {
			value = children.remove(child);
			if (value) {
				this.modify = true;
				this.fireChildrenChanged();
				final CommonEventManager manager = this.getEventManager();
				if (manager.isListenerPresent()) {
					// 리스너가 있으면 발생
					manager.fire(InformationNodeEvent.createChildChangeEvent(false, child));
				}
			}
		}
		// Runs whether or not the child was found, so the child's parent is null afterwards in
		// both cases.
		child.setParent(null);
		return value;
	}

	/**
	 * 자식 개체 아이디로 자식 개체 제거
	 * 
	 * @param id 자식 개체 아이디
	 * @return 제거 여부
	 */
	public boolean removeChildById(final String id) { return this.removeChild(this.getChildrenById(id)); }

	/**
	 * 모든 자식개체 제거
	 */
	@SuppressWarnings("unchecked")
	public synchronized void clearChild() {
		final List<InformationNode> children = this.getTypedAttribute(CHILDREN, List.class);
		synchronized (children) {
			// Children are detached before the list is cleared. No child-change event is fired
			// here, unlike removeChild.
			for (InformationNode child : children) {
				child.setParent(null);
			}
			children.clear();
			this.modify = true;
			this.fireChildrenChanged();
		}
	}

	/**
	 * 리스트에 저장된 자식 객체 리스트 취득
	 * 
	 * @return 리스트에 저장된 자식 객체 리스트
	 */
	@SuppressWarnings("unchecked")
	public final C[] getChildren() {
		final List<InformationNode> children = this.getTypedAttribute(CHILDREN, List.class);
		synchronized (children) {
			// The array is rebuilt only on the first call or after a list change. Every caller
			// gets the same array until the next rebuild.
			if (this.modify || this.array == null) {
				// 생성
				this.array = (C[]) children.toArray((C[]) Array.newInstance(getChildrenType(), children.size()));
				// 정렬 장치가 있을 경우 정렬
				final Comparator<InformationNode> sorter = this.getTypedAttribute(CHILDREN_SORTER, Comparator.class);
				if (sorter != null) {
					Arrays.sort(this.array, sorter);
				}
				this.modify = false;
			}
		}
		return this.array;
	}

	/**
	 * 인덱스값으로 자식 객체 전달.
	 * 
	 * @param index 0기반의 인덱스 값
	 * @return childNode 자식 객체
	 */
	public final InformationNode getChildrenByIndex(final int index) {
		@SuppressWarnings("unchecked")
		final List<InformationNode> children = this.getTypedAttribute(CHILDREN, List.class);
		// The index follows list order, not sorted order. An index out of range throws
		// IndexOutOfBoundsException.
		return children.get(index);
	}

	/**
	 * 자신의 자식목록에서 특정 아이디로 설정된 노드를 찾는다.
	 * 
	 * @param id 자식개체 아이디
	 * @return 자식 객체
	 */
	public final C getChildrenById(final String id) {
		final C[] list = this.getChildren();
		final int length = list.length;
		for (int i = 0; i < length; i++) {
			final C node = list[i];
			// Returns the first match in getChildren order, which is sorted when a sorter is set.
			// A null id matches nothing.
			if (node.getId() != null && node.getId().equals(id)) { return node; }
		}
		return null;
	}

	/**
	 * 자식 인덱스 반환
	 * 
	 * @param node 자식 객체
	 * @return 인덱스
	 */
	public final int getChildIndex(final InformationNode node) {
		@SuppressWarnings("unchecked")
		final List<InformationNode> children = this.getTypedAttribute(CHILDREN, List.class);
		final int index = children.indexOf(node);
		// A node that is not a child throws instead of returning -1.
		if (index < 0) { throw new RuntimeException("negative child index"); }
		return index;
	}

	/**
	 * 지정한 자식개체를 전/후로 이동한다.
	 * 
	 * @param node 자식개체
	 * @param amount 이동할 인덱스 수
	 */
	public final void moveChildren(final InformationNode node, final int amount) {
		@SuppressWarnings("unchecked")
		final List<InformationNode> children = this.getTypedAttribute(CHILDREN, List.class);
		final int currentIndex = this.getChildIndex(node);
		final int targetIndex = currentIndex + amount;

		// A target outside the list, such as amount -1 at index 0, is ignored with no event.
		// Example: index 1 with amount 2 in a list of 4 moves to index 3.
		if (targetIndex >= 0 && targetIndex < children.size()) {
			synchronized (children) {
				children.remove(currentIndex);
				children.add(targetIndex, node);
				this.modify = true;
				this.fireChildrenChanged();
				final CommonEventManager manager = this.getEventManager();
				if (manager.isListenerPresent()) {
					manager.fire(InformationNodeEvent.createChildChangeEvent());
				}
			}
		}
	}

	/**
	 * 자식개체의 존재여부를 반환한다.
	 * 
	 * @return 자식 개체 존재여부
	 */
	public final boolean hasChildren() {
		return this.getChildrenCount() > 0 ? true : false;
	}

	/**
	 * 자신의 자식개체의 개수를 반환한다.
	 * 
	 * @return 자식개체 개수
	 */
	public final int getChildrenCount() {
		@SuppressWarnings("unchecked")
		final List<InformationNode> children = this.getTypedAttribute(CHILDREN, List.class);
		return children.size();
	}

	/**
	 * 직렬화 대상 속성 여부 확인
	 * 
	 * @param name 속성명
	 * @return 직렬화 대상 속성 여부
	 */
	@Override
	protected boolean isSerializeAttribute(final String name) {
		// The comparator is left out of serialized state, so it must be set again after
		// deserialization.
		if (CHILDREN_SORTER.equals(name)) { return false; }
		return super.isSerializeAttribute(name);
	}

	/** 직렬화 후의 속성 데이터의 처리 */
	@SuppressWarnings("unchecked")
	@Override
	protected final void syncSerializeInfo() {
		// The parent and array fields are transient, so parent links are restored here and the
		// children array is forced to rebuild.
		final List<InformationNode> list = this.getTypedAttribute(CHILDREN, List.class);
		final int length = list.size();
		for (int i = 0; i < length; i++) {
			InformationNode child = list.get(i);
			child.setParent(this);
		}
		this.modify = true;
		this.sync = true;
		this.fireChildrenChanged();
	}
}
