package com.melrebex.broker.event;

import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.lang.ThreadAttribute;
import com.melrebex.broker.util.ClassConstantsMap;
import com.melrebex.broker.util.UniqueKey;

/**
 * <pre>
 *  com.melrebex.broker.event
 *  |_ TraceEvent.java
 *
 * 트레이스 이벤트
 * </pre>
 */
public final class TraceEvent extends BroadcastEvent {

	/** 버전 UID */
	private static final long serialVersionUID = 3743761245139595054L;

	// 이벤트 구분 값
	/** 스팟 로그 이벤트 */
	public static final int TYPE_SPOT_TRACE = 1;
	/** 트랜잭션 시작 */
	public static final int TYPE_TRANSACTION_START = 2;
	/** 트랜잭션 로그 */
	public static final int TYPE_TRANSACTION_LOG = 3;
	/** 트랜잭션 종료 */
	public static final int TYPE_TRANSACTION_FINISH = 4;
	/** 트랜잭션 종료되지 않음 */
	public static final int TYPE_UNCLOSED_TRANSACTION_FOUND = 5;
	/** 트랜잭션 범위 외의 요청발생 */
	public static final int TYPE_OUTOF_TRANSACTION_CALL = 6;

	// 사용자 확장용
	/** 상수 매핑 */
	public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(TraceEvent.class, "TYPE_");

	/**
	 * 상수값을 기반으로 상수명을 구한다.
	 * 
	 * @param caseValue 상수 값
	 * @return 상수명
	 */
	public final String getEventName(final int caseValue) { return CONSTANT_MAP.getConstantName(caseValue); }

	/**
	 * 생성자
	 * 
	 * @param type 이벤트 번호
	 */
	private TraceEvent(final int type) {
		super(type);
	}

	/**
	 * 이벤트 타입 값의 이벤트명 취득
	 * 
	 * @return 이벤트 타입 값의 이벤트명
	 */
	@Override
	public String getEventName() { return this.getEventName(this.getType()); }

	// 트레이스 로그에서 사용하는 속성값
	/** 쓰레드 아이디 */
	public static final String KEY_THREAD_ID = "KEY_THREAD_ID";
	/** 쓰레드 명 */
	public static final String KEY_THREAD_NAME = "KEY_THREAD_NAME";
	/** 트랜잭션 아이디 */
	public static final String KEY_TRANSACTION_ID = "KEY_TRANSACTION_ID";
	/** 트레이스 로그 메세지 */
	public static final String KEY_MESSAGE = "KEY_MESSAGE";

	// 현재 쓰레드 트랜잭션 속성값
	public static final String THREAD_INDEX_TRANSACTION_ID = KEY_TRANSACTION_ID.concat("@")
			.concat(TraceEvent.class.getName());
	static {
		// Registered in the static block, so the key is set up when the class loads, before any
		// fire method can read or write it.
		ThreadAttribute.regist(THREAD_INDEX_TRANSACTION_ID, "thread.attribute.index.trace.event.transaction.id");
	}

	/**
	 * 트레이스 가능 상태 여부
	 * 
	 * @return 트레이스 가능 상태 여부
	 */
	public static final boolean isAvailable() { return BroadcastEventBroker.getInstance().isAcceptable(TraceEvent.class); }

	/**
	 * 현재 쓰레드가 트랜잭션 중인지 여부를 검사한다.
	 * 
	 * @return 트랜잭션 중 여부
	 */
	public static final boolean isOnTransaction() {
		// Returns false whenever the broker does not accept TraceEvent, even if a transaction id
		// is still set on this thread.
		return (isAvailable() && ThreadAttribute.getAttribute(THREAD_INDEX_TRANSACTION_ID) != null) ? true : false;
	}

	// 이벤트 발생 작업
	/**
	 * 스팟 로그 이벤트
	 * 
	 * @param log 로그 메세지
	 */
	public static final void fireSpotTrace(final String log) {
		// A spot trace carries only the message. It has no thread or transaction attributes and
		// does not need an open transaction.
		final TraceEvent event = new TraceEvent(TYPE_SPOT_TRACE);
		event.setAttribute(KEY_MESSAGE, log);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	/**
	 * 트랜잭션 시작
	 */
	public static final void fireTransactionStart() {
		// 기존 트랜잭션 종료여부 확인
		final Object oldTr = ThreadAttribute.removeAttribute(THREAD_INDEX_TRANSACTION_ID);
		// Removing first means a start without a matching finish reports the old id as
		// TYPE_UNCLOSED_TRANSACTION_FOUND and then begins a new transaction.
		if (oldTr != null) {
			fireTransactionCrash(String.valueOf(oldTr));
		}

		// 이벤트 발생
		final String tr = UniqueKey.getUniqueKey();
		// The id is stored on the thread before the broadcast. Later log and finish calls on this
		// thread pick it up from there.
		ThreadAttribute.setAttribute(THREAD_INDEX_TRANSACTION_ID, tr);
		final TraceEvent event = new TraceEvent(TYPE_TRANSACTION_START);
		event.setAttribute(KEY_THREAD_ID, Thread.currentThread().getId());
		event.setAttribute(KEY_THREAD_NAME, Thread.currentThread().getName());
		event.setAttribute(KEY_TRANSACTION_ID, tr);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	/**
	 * 트랜잭션 로그 이벤트
	 * 
	 * @param log 로그 메세지
	 */
	public static final void fireTransactionLog(final String log) {
		final Object trObj = ThreadAttribute.getAttribute(THREAD_INDEX_TRANSACTION_ID);
		// Logging with no open transaction reports TYPE_OUTOF_TRANSACTION_CALL and drops the
		// message.
		if (trObj == null) {
			fireTransactionCrash(null);
			return;
		}
		final String tr = trObj.toString();
		final TraceEvent event = new TraceEvent(TYPE_TRANSACTION_LOG);
		event.setAttribute(KEY_THREAD_ID, Thread.currentThread().getId());
		event.setAttribute(KEY_THREAD_NAME, Thread.currentThread().getName());
		event.setAttribute(KEY_TRANSACTION_ID, tr);
		event.setAttribute(KEY_MESSAGE, log);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	/**
	 * 트랜잭션 종료
	 */
	public static final void fireTransactionFinish() {
		// 기존 트랜잭션 종료여부 확인
		final Object oldTr = ThreadAttribute.removeAttribute(THREAD_INDEX_TRANSACTION_ID);
		// The id was removed above, so a second finish in a row, or a finish with no start,
		// reports TYPE_OUTOF_TRANSACTION_CALL.
		if (oldTr == null) {
			fireTransactionCrash(null);
			return;
		}
		final String tr = oldTr.toString();
		// 이벤트 발생
		final TraceEvent event = new TraceEvent(TYPE_TRANSACTION_FINISH);
		event.setAttribute(KEY_THREAD_ID, Thread.currentThread().getId());
		event.setAttribute(KEY_THREAD_NAME, Thread.currentThread().getName());
		event.setAttribute(KEY_TRANSACTION_ID, tr);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	/**
	 * 트랜잭션 에러 발생
	 * 
	 * @param tr 이전에 처리중이던 트랜잭션 아이디 값
	 */
	private static final void fireTransactionCrash(final String tr) {
		// 이벤트 발생
		final TraceEvent event = new TraceEvent((tr == null ? TYPE_OUTOF_TRANSACTION_CALL
				: TYPE_UNCLOSED_TRANSACTION_FOUND));
		event.setAttribute(KEY_THREAD_ID, Thread.currentThread().getId());
		event.setAttribute(KEY_THREAD_NAME, Thread.currentThread().getName());
		// A null tr selects TYPE_OUTOF_TRANSACTION_CALL and is stored as a null id. A non-null tr
		// selects TYPE_UNCLOSED_TRANSACTION_FOUND.
		event.setAttribute(KEY_TRANSACTION_ID, tr);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	/**
	 * 트레이스 로그 메세지 표시
	 * 
	 * @return 메세지
	 */
	@Override
	public String toString() {
		// The buffer stays null for types without custom text, and finally passes that null to
		// recycleAppendable.
		StringBuffer buffer = null;
		try {
			switch (this.getType()) {
				case TYPE_TRANSACTION_START:
				case TYPE_TRANSACTION_FINISH:
					buffer = ResourceContext.getAppendable();
					buffer.append(this.getEventName());
					buffer.append(':');
					buffer.append(this.getStringAttribute(KEY_TRANSACTION_ID));
					buffer.append(':');
					buffer.append(this.getAttribute(KEY_THREAD_ID));
					buffer.append(':');
					buffer.append(this.getStringAttribute(KEY_THREAD_NAME));
					// The String is built before finally recycles the buffer. The result is the
					// event name, transaction id, thread id and thread name joined by ':'.
					return buffer.toString();
				case TYPE_TRANSACTION_LOG:
					buffer = ResourceContext.getAppendable();
					buffer.append(this.getEventName());
					buffer.append(':');
					buffer.append(this.getStringAttribute(KEY_TRANSACTION_ID));
					buffer.append(':');
					buffer.append(this.getStringAttribute(KEY_MESSAGE));
					return buffer.toString();
				default:
					break;
			}
		} finally {
			ResourceContext.recycleAppendable(buffer);
		}
		// Spot, unclosed and out-of-transaction events use the superclass text.
		return super.toString();
	}

	/**
	 * <pre>
	 *  com.melrebex.broker.event
	 *  |_ Listener.java
	 *
	 * 트레이스 로그 리스너
	 * </pre>
	 */
	public static abstract class Listener extends BroadcastEventListenerAdapter<TraceEvent> {
		protected Listener() { this(false); }

		/**
		 * The no-argument constructor passes false for auto.
		 */
		protected Listener(final boolean auto) { super(TraceEvent.class, auto); }
	}
}
