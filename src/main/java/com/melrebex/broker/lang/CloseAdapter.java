package com.melrebex.broker.lang;

import com.melrebex.broker.event.DebugEchoEvent;
import com.melrebex.broker.logging.CommonLogGW;
import com.melrebex.broker.util.ClassConstantsMap;
import com.melrebex.broker.util.UniqueKey;

import java.io.Closeable;

import org.apache.log4j.Logger;

/**
 * 공통의 open-close 특성을 제어하고 checker 모듈을 분리하기 위한 설정
 * open-close 에서 가장 빈번한 오류는 close 가 누락되는 문제 -> 채커 필요
 *
 *
 */

public abstract class CloseAdapter implements Closeable {

	private static final Logger logger = Logger.getLogger("common");

	/**
	 * inner-debug 를 위한 설정
	 * 추후 제어 방법을 추가
	 */
	private static final boolean INNER_DEBUG =System.getProperty("verbos", "false").equalsIgnoreCase("true");

	/**
	 * 상태 처리를 위한 처리
	 */
	public static final int STATE_INIT = 0;

	public static final int STATE_OPEN = 1;

	public static final int STATE_CLOSED = 2;

	public static final int STATE_FINALIZE = 3;

	/**
	 * 상태 값에 대한 이름 처리기
	 */
	public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(CloseAdapter.class, "STATE_");

	public static final String getStatusName(CloseAdapter instance){
		return CONSTANT_MAP.getConstantName(instance.status);
	}

	/**
	 * open-close 체크를 위함. 기본은 체크 수행;
	 */
	transient boolean monitor = true;

	/**
	 * 상태 트래킹을 위한 플래그 처리.
	 * 상태 체크를 위해 NNLT 에서 사용하지 말것..
	 */
	private transient int status = STATE_INIT;

	private final void setStatus(int status){
		if(INNER_DEBUG){
			if(DebugEchoEvent.isEnable()){
				DebugEchoEvent.fire(ResourceContext.getBundledMessage("status.change\n", new String[]{getId(),DebugStack.make("state change",DEFAULT_INDEX)}));
			}
		}
		// Writes and reads both go through this object's monitor, so getStatus sees the latest
		// value from any thread.
		synchronized (this) {
			this.status = status;
		}
	}

	public final int getStatus(){
		synchronized (this) {
			return status;
		}
	}

	/**
	 * finalize close 처리가 발생하는 전체 조건을 포함한다.
	 */
	transient boolean eventFlag;

	/**
	 * Object identifier
	 * created at initilize
	 */
	private String id = null;

	protected CloseAdapter() {
		this(true);
	}

	/**
	 * 생성시 auto-open 여부를 결정
	 * auto-open 을 속해 주는 것은 검증 처리를 상대적으로 간편하게
	 * 일관되게 처리할 수 있기 때문이다.
	 *
	 * @param auto
	 */
	protected CloseAdapter(boolean auto) {
		initialize(auto);
	}

	protected final void initialize(boolean auto){
		/**
		 * 처리시 확률적으로 이벤트를 놓치는 경우가 발생할 수 있는데.. 문제 없음
		 * 실제 적용에서 listener 처리를 static 에서 처리 하기 때문에
		 * 초기 구동과정에서 ready 가 완료 되어야 함.
		 */
		setStatus(STATE_INIT);
		// Sampled once here. Whether events are sent for this instance is fixed at construction.
		eventFlag = AbnormalCloseEvent.isAvailable();
		//확률적 처리 (상용 등록이 되면 번짐) ==> 개산될 필요가 없음. -> 이거 resetting 처리 가능함.
		/**
		 * id guarentee
		 * 상태가 충돌되면 대부분의 처리는 실패. (finally 처리까지 required)
		 */
		id = this.getClass().getName().concat(":").concat(UniqueKey.getUniqueKey());
		// Auto-open reports the instance as activated. Otherwise it is reported as created and
		// stays in STATE_INIT until innerOpen is called.
		if(auto){
			innerOpen();
		}else if(eventFlag){
			AbnormalCloseEvent.fireInstanceCreated(id);
		}
	}

	/**
	 *
	 * @return
	 */
	public String getId() {
		return id;
	}

	/**
	 * status 가 fianlize 인 instance 의 open 시도는 이벤트 또는 경고 처리
	 */
	protected final void innerOpen(){
		// Every prior state ends as STATE_OPEN, even STATE_FINALIZE. The state only changes which
		// event or warning is sent first.
		switch(getStatus()){
			case STATE_INIT:
			case STATE_CLOSED:
				//상태 변화 이벤트 감지용 (상태 감지)
				if(eventFlag){
					AbnormalCloseEvent.fireInstanceActivated(id);
				}
				break;
			case STATE_OPEN:
				if(eventFlag){
					AbnormalCloseEvent.fireTryOpenForAlreadyOpenInstance(id);
				}
				break;
			case STATE_FINALIZE:
				if(eventFlag){
					AbnormalCloseEvent.fireTryOpenForFinalizedInstance(id);
				}else{
					//이벤트 등록 없이 일반 callstack 처리
					CommonLogGW.warn(ResourceContext.getBundledMessage("try.open.for.finalize.instance", new String[]{id, getStatusName(this), DebugStack.make("wrong state", DEFAULT_INDEX)}));
				}
				break;
			default:
				/**
				 * 이와 같은 상태는 기본적으로 없어야 한다.. warning
				 */
				break;
		}
		setStatus(STATE_OPEN);
	}

	/**
	 * final 처리를 위함. Object@close
	 */
	public final void close(){
		// STATE_CLOSED and STATE_FINALIZE return without calling innerClose, so a second close
		// does nothing more. STATE_INIT is reported, and if that report returns, the close still
		// runs.
		switch(getStatus()){
			case STATE_OPEN:
				break;
			case STATE_CLOSED:
				if(INNER_DEBUG){
					if(eventFlag){
						CommonLogGW.debug(DebugStack.make("close confirm", id));
					}
				}
				return;
			case STATE_FINALIZE:
				if(eventFlag){
					AbnormalCloseEvent.fireTryCloseForFinalizeInstance(id);
				}else{
					CommonLogGW.warn(ResourceContext.getBundledMessage("try.close.for.finalized.instance", id));
				}
				return;
			case STATE_INIT:
			default:
				ExceptionGW.filterMessage(-1, "try.close.for.wrong.state.instance", new String[]{id, getStatusName(this)});
				break;
		}
		try{
			if(eventFlag){
				// The closed event and the status change come before innerClose, so a throwing
				// innerClose still leaves the instance in STATE_CLOSED.
				AbnormalCloseEvent.fireInstanceClosed(id);
			}
			setStatus(STATE_CLOSED);
			innerClose();
		}catch(Throwable thw){
			//just status reset
			ExceptionGW.ignore(thw);
		}finally{
			/**
			 * close 대기중인 thread 에 알림
			 */
			synchronized (this) {
				// Wakes any thread waiting on this object for the close, whether or not innerClose
				// threw.
				this.notifyAll();
			}
		}
	}
	/**
	 * close 가 알려진지 여부를 확인
	 * 추가 close 에 대해 오류 알림 방지.
	 *
	 * @return
	 */
	public boolean isClose(){
		if(getStatus() == STATE_CLOSED){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * pre-cloase 처리를 구현한다.
	 * wrong-state 에 대한 처리
	 */
	protected abstract void innerClose();

	/**
	 * 기본적으로 checheFinalize 를 수행한다.
	 * finalize 시에도 close 체크에 기본을 둔다.
	 */
	protected boolean checkFinalize = true;

	/**
	 * checkFinalize 를 false 로 처리하여 close 를 고려할 수 있다.
	 */
	@Override
	protected final void finalize() throws Throwable {
		try{
			// An instance closed normally is skipped. An unclosed one is reported when
			// checkFinalize is set, and then closed.
			if(isClose()){
				return;
			}
			//remained when exceptionprocess
			try{
				if(checkFinalize){
					//상태 불일치 처리 (오료 처리)
					if(eventFlag){
						AbnormalCloseEvent.fireUnclosedInstanceFound(id);
					}else{
						CommonLogGW.warn(ResourceContext.getBundledMessage("unclosed.instance.found", id));
					}
				}
			}finally{
				close();
			}
		}finally{
			// Runs last on every path and overwrites STATE_CLOSED, so later open or close calls
			// see STATE_FINALIZE and report misuse.
			setStatus(STATE_FINALIZE);
			if(eventFlag){
				//finalize 된 instance는 그 상태이 error-checking 을 수행 하도록 한다.
				AbnormalCloseEvent.fireInstanceFinalized(id);
			}
		}
	}

	private static final String DEFAULT_INDEX = CloseAdapter.class.getName();
	/**
	 * open 체크 수행
	 */
	protected final void checkOpen(){
		// Only STATE_OPEN passes; every other state goes to the failure report.
		switch(getStatus()){
		case STATE_OPEN:
			return;
		case STATE_INIT:
		case STATE_CLOSED:
		case STATE_FINALIZE:
		default:
			ExceptionGW.filterMessage("open.check.fail", new String[]{id, getStatusName(this)});
			break;
		}
	}
}
